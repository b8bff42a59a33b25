/*
 * Each getter stores a fixed key literal in its field and returns it, so a field stays null until
 * its getter runs.
 */
package com.velrodex;

public class mcinterfacekeycode {
	private String kgcode;
	private String vgcode;
	private String hzcode;
		public String getkgcode() {
	kgcode="YOUR_KG_APP_KEY";

		
		return kgcode;
		}
		public String getvgcode() {
			vgcode="YOUR_VG_APP_KEY";
			return vgcode;
		}
		public String gethzcode() {
			hzcode="YOUR_HZ_APP_KEY";
			return hzcode;
		}
	
}
