package com.zenvotec.passenger.common.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

/**
 * Sends alias requests to JPush. Only setting the alias (action 2) is used.
 */
public class TagAliasOperatorHelper {
    public static final int ACTION_SET = 2;
    /** Request number; callers increment it before each request. */
    public static int sequence = 1;
    private static TagAliasOperatorHelper instance;

    public static synchronized TagAliasOperatorHelper getInstance() {
        if (instance == null) {
            instance = new TagAliasOperatorHelper();
        }
        return instance;
    }

    public void handleAction(Context context, int sequence, TagAliasBean bean) {
        if (bean.isAliasAction && bean.action == ACTION_SET) {
            JPushInterface.setAlias(context, sequence, bean.alias);
        }
    }

    public static class TagAliasBean {
        public int action;
        public String alias;
        public boolean isAliasAction;
    }
}
