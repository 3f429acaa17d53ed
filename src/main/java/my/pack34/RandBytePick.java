/*
 * Runs a low-priority loop that keeps drawing bytes from a RandByte until it is stopped or 32 key
 * presses are counted; RetByte draws a byte on demand.
 */
package my.pack34;

import my.Vega.RandByte;

public class RandBytePick extends Thread {
public volatile int KeyPressCounter = 0;
private volatile boolean stopFlag = false;
private RandByte rand = new RandByte();



/** Stops the loop below; the sleep in it swallows a plain interrupt. */
@Override
public void interrupt() {
	stopFlag = true;
	super.interrupt();
}

public byte RetByte() {
	
    return rand.Get();
}

public void run(){
	stopFlag = false;
	KeyPressCounter = 0;
	setPriority(Thread.MIN_PRIORITY);
    try{
         while(true){
       	 	rand.Get();
            if (stopFlag){
                 break;
            }
            // Other threads write the counter, and reaching 32 ends the loop.
            if( KeyPressCounter >=32){
            	break;
            }
            UT.Sleeping(1L);
        }
   }catch(Exception e){;}

  }    
}
