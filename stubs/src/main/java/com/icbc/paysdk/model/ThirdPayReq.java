// Stand-in for the ICBC pay SDK's request: the order a third-party wallet (WeChat) is to take through the bank.
package com.icbc.paysdk.model;

public class ThirdPayReq {
    private String interfaceName;
    private String interfaceVersion;
    private String tranData;
    private String merCert;
    private String merSignMsg;

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void setInterfaceVersion(String interfaceVersion) {
        this.interfaceVersion = interfaceVersion;
    }

    public void setTranData(String tranData) {
        this.tranData = tranData;
    }

    public void setMerCert(String merCert) {
        this.merCert = merCert;
    }

    public void setMerSignMsg(String merSignMsg) {
        this.merSignMsg = merSignMsg;
    }
}
