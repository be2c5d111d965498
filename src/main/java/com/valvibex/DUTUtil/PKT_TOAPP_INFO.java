/*
 * Holds a flat set of public device fields. The constructor calls reset, so each new instance
 * starts from the defaults, and clone makes a shallow field-by-field copy through Object.clone.
 */
package com.valvibex.DUTUtil;

public class PKT_TOAPP_INFO implements Cloneable {
	public int PktInfoLevel;
	public int ExtendCap;
	public String LabelMac;
	public String OdmPid;
	public String ProductID;
	public String ExtendNo;
	
	public int RtInfo;				
	public int W_Setting;
	public int App_mnt;
	public int Mtlancfg;
	public int Business;
	public int CoBrand;
	public int P_Setting;
	
	public int AppHttpPort;
	public int AppAPILevel;
	public int EnableAAE;
	
	public PKT_TOAPP_INFO() {
		this.reset();
	}
	
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    void reset() {
    	this.PktInfoLevel = 0 ;
    	this.ExtendCap = 0;
    	this.LabelMac = "";
    	this.OdmPid = "";
    	this.ProductID = "";
    	this.ExtendNo = "";
    	// These ints start at -1, not the 0 used for PktInfoLevel and ExtendCap.
    	this.RtInfo =-1;
    	this.W_Setting=-1;
    	this.App_mnt=-1;
    	this.Mtlancfg=-1;
    	this.Business=-1;
    	this.CoBrand=-1;
    	this.P_Setting=-1;
    	this.AppHttpPort=-1;
    	this.AppAPILevel=-1;
    	this.EnableAAE=-1;
    }
}
