/*
 * Subclasses JPush's JCommonService with no added behaviour, giving the app its own service class.
 */
package com.zenvotec.passenger.common.jpush;

import cn.jpush.android.service.JCommonService;

public class JpushCommonService extends JCommonService {

    public JpushCommonService() {
    }

}
