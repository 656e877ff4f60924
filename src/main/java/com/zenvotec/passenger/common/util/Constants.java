/*
 * Gathers the app-wide constants as static finals: string keys for display and broadcast toggles,
 * version and policy-consent keys, boolean mode flags, navigation mode numbers, client and payment
 * type codes, the addresses of the registration, privacy and third-party SDK pages, order status
 * codes, call types, and car and seat categories. Every value is a compile-time constant, so
 * callers compare against these names instead of literals.
 */
package com.zenvotec.passenger.common.util;

public class Constants {
    /**
     * A bare file name with no directory, so the storage location is left to whatever opens the
     * database.
     */
    public static final String DATABASE_NAME = "passenger.db";

    public static final String CAMERA = "camerabroadcast";//控制相机广播
    public static final String TRAFFIC = "trafficbroadcast";//控制交通广播
    public static final String SCREEN = "screenon";//控制屏幕是否为常亮
    //计算线路广播
    public static final String DEVIATION = "deviationrecalculation";//控制有偏离				//需要偏离再计算语音广播时/拥堵
    public static final String JAM = "jamrecalculation";//控制拥堵再计算
    public static final String ACTIVITYINDEX = "activityindex";							//切换 (光栅属性，主题，黑夜)
    public static final String ISEMULATOR = "isemulator";
    public static final String THEME = "theme";//首页样式

    public static final String VERSION_NAME = "versionName";
    public static final String VERSION_PATH = "versionPath";
    public static final String IS_AGREE_POLICY = "IS_AGREE_POLICY";

    /**
     * OPEN_MODE and YES_MODE are both true and CLOSE_MODE and NO_MODE are both false, so each pair
     * is an alias and the names differ only in how the call site reads.
     */
    public static final boolean OPEN_MODE = true;
    public static final boolean CLOSE_MODE = false;
    public static final boolean YES_MODE = true;
    public static final boolean NO_MODE = false;

    /**
     * Night maps to true and day to false, so one boolean can describe either mode.
     */
    public static final boolean NIGHT_MODE = true;           //黑夜
    public static final boolean DAY_MODE = false;           //白天
    public static final String DAY_NIGHT_MODE = "daynightmode";	//白天黑夜模式
    /**
     * The four navigation modes are numbered 0 to 3 with no gaps or repeats, so each value names
     * exactly one mode.
     */
    public static final int SIMPLEHUDNAVIE = 0;

    public static final int EMULATORNAVI = 1;
    public static final int SIMPLEGPSNAVI = 2;
    public static final int SIMPLEROUTENAVI = 3;

    /**
     * Client type codes run 0, 1, 2 and then jump to 23 and 24, so they are codes to match, not
     * indexes into an array of types.
     */
    public static final int ICBC_CLIENT_TYPE_HTML = 0;
    public static final int ICBC_CLIENT_TYPE_IPHONE = 1;
    public static final int ICBC_CLIENT_TYPE_ANDROID = 2;
    public static final int ICBC_CLIENT_TYPE_WECHAT = 23;
    public static final int ICBC_CLIENT_TYPE_ALIPAY = 24;

    /**
     * 支付类型
     * 1 在线支付 2 下车支付（不在线支付）
     */
    public static final int PAY_TYPE_CRASH = 1;	//正式用  正式上线打开
    public static final int PAY_TYPE_NOT_CRASH = 2;//测试用   测试时用

    /**
     * 首页
     */
    public static final String KEY_OPEN_WEBVIEW_FILE_URL = "KEY_OPEN_WEBVIEW_FILE_URL";
    // 用户注册协议地址
    public static final String REGISTER_PROTOCOL_URL = "http://portal.example:8060/registration.html";
    // 隐私政策
    public static final String PRIVACY_FILE_URL = "http://portal.example:8060/privacy.html";
    // 第三方SDK使用
    public static final String THE_THIRD_SDK_LINK_URL = "http://portal.example:8060/interlinkage.html";

    /**
     *  orderdetailactivity 订单详情界面
     */
    //订单处理状态
    //终端下单/管理员后台点派
    public static final int DIANZHAO_STATUS_QIANGDAN = 1;//执行中
    public static final int DIANZHAO_STATUS_YINGZHAO = 2;//执行中
    public static final int DIANZHAO_STATUS_WAIT_EXECUTE = 3;//待执行

    /**
     * Status codes are declared out of numeric order and fall into groups: 0 created, 1 to 3
     * active or waiting, 16 to 18 processing, awaiting payment or done, and 32 to 41, where every
     * value is a cancellation, a failure or a timeout.
     */
    public static final int DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_ACCIDENT = 33;//司机取消订单(突发事故)
    public static final int DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_OTHER_REASON = 35;//司机取消订单(其他原因)
    public static final int DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_PASSENGER_DEFAULT = 36;//司机取消订单(乘客爽约)
    public static final int DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_TRAFFIC_JAM = 34;//司机取消订单(道路/天气原因)
    public static final int DIANZHAO_STATUS_CANCEL_BY_PASSENGER = 39;//乘客终止订单
    public static final int DIANZHAO_STATUS_CANCEL_BY_PASSENGER_FOR_COMPLAIN_DRIVER_DEFAULT = 37;//乘客终止订单(投诉)
    public static final int DIANZHAO_STATUS_CREAT_ORDER = 0;//订单已生成
    public static final int DIANZHAO_STATUS_FAIL_FOR_NOT_DRIVER_QIANGDAN = 40;//订单无人接下(抢单失败)
    public static final int DIANZHAO_STATUS_FAIL_FOR_NOT_EMPTY_CAR = 32;//订单无人接下(抢单时间内无空闲车辆)
    public static final int DIANZHAO_STATUS_FAIL_FOR_SYSTEM_JUDGES_DRIVER_DEFAULT = 38;//乘客爽约,系统自动判定
    public static final int DIANZHAO_STATUS_FAIL_FOR_TIME_OUT = 41;//订单超时
    public static final int DIANZHAO_STATUS_HEAVY = 16;//订单处理中
    public static final int DIANZHAO_STATUS_SUCCESS = 18;//订单成功
    public static final int DIANZHAO_STATUS_WAIT_PAY = 17;//等待支付

    public static final int DianZhao_ZhiPaiYongChe = 6;///0:广播 1:强派
    //订单预约状态
    public static final int CallType_Immediate	= 0;//立即叫车
    public static final int CallType_Appoint	= 1;//预约叫车
    public static final int CallType_Assign		= 2;//指定车辆
    //车型等级
    public static final int CarType_Taxi = 1;//出租车
    /**
     * Taxi is 1 and this class is 0, declared in reverse order; because zero is a real category
     * here and in the seat types below, an int defaulting to 0 cannot mean unset.
     */
    public static final int CarType_ZhuanChe = 0;		    //专车

    /*
    座位类型
     */
    public static final int SEAT_TYPE_ECONOMIC_5 = 0;//经济5座
    public static final int SEAT_TYPE_COMFORTABLE_5 = 1;//舒适5座
    public static final int SEAT_TYPE_BUSINESS_7 = 2;//商务7座
}
