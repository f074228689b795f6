/*
 * Bean pairing a public numeric _id with a time string.
 */
package com.ralrilor.bean;

public class Refuse {
    public int _id;
    public String time;

    public Refuse() {

    }
    
    public Refuse(int id,String time){
    	this._id=id;
    	
    	this.time=time;
    }
}
