package net.dalsalix.mc.model;

public class ClientInfo {
    private String ptf;
    private String osv;
    private String app;
    private int ver;
    private String cmp;


    /**
     * Stores platform as ptf, osVersion as osv and sdkType as cmp. There are no setters, so values
     * stay fixed after construction.
     */
    public ClientInfo(String platform, String osVersion, String app, int version, String sdkType) {
        this.ptf = platform;
        this.osv = osVersion;
        this.app = app;
        this.ver = version;
        this.cmp = sdkType;
    }

    public String getApp() {
        return app;
    }

    public String getCmp() {
        return cmp;
    }

    public String getOsv() {
        return osv;
    }

    public String getPtf() {
        return ptf;
    }

    public int getVer() {
        return ver;
    }
}
