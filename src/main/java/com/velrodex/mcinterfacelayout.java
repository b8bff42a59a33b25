package com.velrodex;

/**
 * Ad layout names handed to the ad SDKs beside the keys of mcinterfacekeycode. Each getter
 * reassigns its field and returns a fixed literal.
 */
public class mcinterfacelayout {
	private String kgmed;
	private String kgbr;
		public String getkgmed() {
			kgmed="YOUR_KG_MEDIA_LAYOUT";
			return kgmed;
		}
		public String getkgbr() {
			kgbr="YOUR_KG_BANNER_LAYOUT";
			return kgbr;
		}
	
}
