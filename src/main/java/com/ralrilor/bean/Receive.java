/*
 * Bean holding a single public time string, settable through the constructor.
 */
package com.ralrilor.bean;

public class Receive {
    public String time;

    public Receive() {

    }
    
    public Receive(String time){
    	this.time=time;
    }
}
