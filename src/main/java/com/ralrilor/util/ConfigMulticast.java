/*
 * Sends an SSID and password as a sequence of multicast destination addresses in 224.x.x.x. An
 * 8-byte zero datagram goes to each address on port 6840, so the data travels in the addresses
 * rather than the payload. server() builds the list in order: three fixed flag addresses, one
 * address with the SSID byte count and password length, one address per position, and a final
 * checksum address. Each position address carries one SSID byte and one password character. The
 * checksum is the XOR of every data value sent.
 */
package com.ralrilor.util;

import com.baidu.android.common.logging.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;

public class ConfigMulticast
{
    /**
     * Number of data addresses: the larger of the SSID byte count and the password length. Each
     * server() call overwrites it.
     */
    private int len;

    private InetAddress mGroupAddress;
    private final int    	LOCAL_PORT = 6840;
    
    private final int CFG_TICK_TIME = 2000;
    private final int TIMEOUT = 5 * 1000;

    /**
     * ssidlen counts UTF-16 chars, whereas the length address and the loop use the UTF-8 byte
     * count in arr. Only the log reads ssidlen.
     */
    private int ssidlen = 0;
    private int pwdlen = 0;

    /**
     * Set by the constructor; Threedata and Fourdata become the second octet in SsidtoIP and
     * PwdtoIP.
     */
    private int Twodata = 0;
    private int Threedata = 0;
    private int Fourdata = 0;
    
    /**
     * Running XOR checksum, reset to 0 before each data loop.
     */
    private int crc = 0;
    
    private String SSid = null;
    private String PWd = null;
    
    public ConfigMulticast(String ssid, String pwd, int two_data, int three_data, int four_data)
    {
    	SSid = ssid;
    	PWd = pwd;
    	Twodata = two_data;
    	Threedata = three_data;
    	Fourdata = four_data;
    }
    
    public static int byteToInt(byte b) {  
        //Java 总是把 byte 当做有符处理；我们可以通过将其和 0xFF 进行二进制与得到它的无符值    
        return b & 0xFF;    
    }  
    
    public void server() throws Exception
    {
        // The socket joins this group. The group variable is then reused to hold each destination
        // address.
        InetAddress group = InetAddress.getByName("224.0.0.111");     
        MulticastSocket mss = null;
        try 
        {
            ArrayList<InetAddress> mlist = new ArrayList<InetAddress>();
      
            // 以固定端口创建组播socket并加入组
            if (mss == null)
            {
                // Bound to LOCAL_PORT, which is also the destination port of every datagram.
                mss = new MulticastSocket(LOCAL_PORT);
                mss.joinGroup(group);
            }
            // The payload is eight zero bytes. A new byte array already holds zeros, so the fill
            // loop only restates that.
            byte[] buffer = new byte[8];
            for (int i = 0; i < 8; i++)
            {
                buffer[i] = (byte) 0;
            }

            ssidlen = SSid.length();

            byte[] arr = SSid.getBytes("UTF-8");
            
            Log.i("url", "ssidlen: " + ssidlen);
            
            Log.i("url", "SSid: " + SSid);
            
            Log.i("url", "arr.length: " + arr.length);

            pwdlen = PWd.length();
            Log.i("url", "pwdlen: " + pwdlen);

            // The three flag addresses come first and carry fixed octets after their indices 0, 1
            // and 2.
            group = InetAddress.getByName(GetFlag(0, 72, 53));
            mlist.add(group);
            
            group = InetAddress.getByName(GetFlag(1, 104, 43));
            mlist.add(group);
            
            group = InetAddress.getByName(GetFlag(2, 92, 49));
            mlist.add(group);
            
            // Address 224.3.<SSID byte count>.<password length>; a 5-byte SSID with an 8-char
            // password gives 224.3.5.8.
            group = InetAddress.getByName(IntToIP(3, arr.length, pwdlen));
            mlist.add(group);
            
            int mdata = 0;
            int ndata = 0;

            String ipstr = "";
            len = (arr.length > pwdlen)?arr.length:pwdlen;
            crc = 0;
            // 每个地址携带一个SSID字节和一个密码字符，同时累计异或校验
            for (int i = 0; i < len ; i++)
            {
                mdata = 0;
                ndata = 0;
                // Positions past the end of the shorter string send 0. With a 2-byte SSID and a
                // 3-char password, len is 3 and position 2 goes to 224.6.0.<third char code>.
                if (i < arr.length)
                {
                	// Masking with 0xFF turns a negative UTF-8 byte into a value from 0 to 255.
                	mdata = (arr[i] & 0xFF);
                }
                if (i < PWd.length()) 
               	{
                    ndata = PWd.charAt(i);
				}
                
                // Data positions start at octet 4, after flags 0 to 2 and length address 3.
                ipstr = DataToIP(i + 4, mdata, ndata);
                group = InetAddress.getByName(ipstr);
                mlist.add(group);
                
                // Zero padding leaves crc unchanged, since x ^ 0 equals x.
                crc ^= mdata;
                crc ^= ndata;
            }
            
            ipstr = CrcToIP(crc);                
            group = InetAddress.getByName(ipstr);
            mlist.add(group);
            
		    // One datagram goes to each address in list order, flags first and checksum last, with
		    // no pause between sends.
		    for (int n = 0; n < mlist.size(); n++)
		    {
		    	group = mlist.get(n);
		        DatagramPacket dp = new DatagramPacket(buffer, buffer.length,group, LOCAL_PORT);
                mss.send(dp);
	            Log.i("url", "发送：" + n + group.toString());  
	            System.out.println("发送：" + n + group.toString());  
            }
            
        } 
        catch (Exception e) 
        {
            e.printStackTrace();  
        }
        finally
        {
            // The socket is closed even when building or sending fails. Exceptions inside the try
            // are printed, not rethrown.
            if (mss != null)
            {
                mss.close();
            }
        }
    }
    
    /**
     * The second octet is fixed at 64, the third is crc, and the fourth is crc ^ 1 ^ 0 ^ 0x5e ^
     * 0x40. For crc 0 that gives 224.64.0.31.
     */
    private String CrcToIP(int crc)
    {
    	int type = 1;
    	int tp = 0;

    	return "224." + "64" + "." + crc + "." + (crc ^ type ^ tp ^ 0x5e ^ 0x40);
    }
    
    private String GetFlag(int num, int data, int asci)
    {
    	return "224." + num + "." + data + "." + asci;
    }
    
    /**
     * Runs server() on the calling thread and prints any exception instead of passing it on.
     */
    public void startConfig()
    {
        try 
        {
        	server();
		} 
        catch (Exception e) 
        {
			e.printStackTrace();
		}
    }
    
    public void stopConfig()
    {
    	
    }
    
    /**
     * The second octet comes from the constructor's three_data here and from four_data in PwdtoIP.
     */
    public String SsidtoIP(int num, int asci)
    {
        return "224." + Threedata + "." + num + "." + asci;
    }
    
    public String PwdtoIP(int num, int asci)
    {
        return "224." + Fourdata + "." + num + "." + asci;
    }
    
    /**
     * Builds 224.<num>.<SAsci>.<PAsci>; IntToIP produces the same form.
     */
    public String DataToIP(int num, int SAsci, int PAsci)
    {
        return "224." + num + "." + SAsci + "." + PAsci;
    }

    public String IntToIP(int num, int SAsci, int PAsci)
    {
        return "224." + num + "." + SAsci + "." + PAsci;
    }
}
