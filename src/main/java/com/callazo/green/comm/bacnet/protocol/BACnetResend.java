/*
 * Gives a packet a single delayed retry. addToResendQueue marks the packet, copies it into a
 * bounded queue of ten and schedules the resendPacket timer event. When the event fires, it takes
 * one queued copy and hands it back to the router network layer in the direction it was
 * travelling. The queue is a LinkedBlockingQueue, so adding on one thread and polling on the timer
 * thread need no extra locking.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BACnetResend{
	 private static final CJTrace trace = new CJTrace(BACnetResend.class);	
	
	protected static final int RESEND_QUEUE_SIZE=10;
    private static final int RESET_HEADER_BYTE = 4;
   
    /**
     * Bounded at RESEND_QUEUE_SIZE, so add throws once ten copies are waiting.
     */
    protected BlockingQueue<BACnetPacket> resendQueue = new LinkedBlockingQueue<>(RESEND_QUEUE_SIZE);
    
    private int resendTime;
    private String queueName;
    private BACnetRouterNetLayer resendExecutor;
	public BACnetResend(int resendTimer, String queueName, BACnetRouterNetLayer executor) {
		super();
		this.resendTime = resendTimer;
		this.queueName = queueName;
		this.resendExecutor = executor;
	}
	
    public Boolean addToResendQueue(BACnetPacket packet ){
        // The flag is set on the original before any copying, so each packet is queued at most
        // once, and the flag stays set even when queuing fails below.
        if(packet.getResendFlag()) return false;
        packet.setResendFlag(true);
        try{
            BACnetPacket clone = (BACnetPacket)packet.clone();
            
            if(!clone.isOutgoing_pkt()){
                // incoming packets are resent with their received source address
                clone.setSourceAddress(clone.receivedSource);
            }
            // A full queue makes add throw IllegalStateException, which the catch turns into a
            // false return.
            resendQueue.add(clone);
            resendPacket.schedule(resendTime);
            return true;
        }catch(Exception e){
			if (trace.verbose)
				trace.info("Dropping packet to error adding to resend queue");   
            return false;
        }
    
    }
    public TimedEvent resendPacket = new TimedEvent() {
        public void run() {
            // Takes one packet per firing and does nothing if the queue is empty.
            BACnetPacket packet =resendQueue.poll();            
            if(packet!=null){
                // reset the buffer, we don't know where the ptr is
                packet.getBuffer().reset();
                // The outgoing flag decides whether the copy re-enters the send path or the
                // receive path.
                if(packet.isOutgoing_pkt()){
                    resendExecutor.processOutgoingMessage(packet);
                }else {
                    resendExecutor.processIncomingMessage(packet);
                }
            }
        }

		@Override
		public String getName() {
			return "Resend Queue "+queueName;
		}        
     };
}
