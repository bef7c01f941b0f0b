/*
 * Adapts telephony events, reported by SIP address or number, into the abstract incomingCall,
 * callPickedUp and callHungUp hooks that a subclass implements, and pushes websocket notifications
 * to technicians. TelephonyUtil maps a SIP address to an extension and an extension to a
 * technician id. TelephonyListenerImpl supplies the call id for a caller and the caller details
 * for a technician. Every instance shares the static callerMap of calls keyed by call id, and a
 * hang-up removes the ended call from it.
 */
package com.calvodex.servicedesk.telephony;

import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.telephony.TerminalConnection;

import org.json.JSONObject;

public  abstract class TelephonyListener
{
    /**
     * Hashtable synchronizes each single call, so one get or remove is atomic, but a
     * check-then-act sequence made of several calls is not.
     */
    public static Hashtable<Long,Call> callerMap = new Hashtable<Long, Call>();
    private static Logger logger = Logger.getLogger(TelephonyListener.class.getName());

    /**
     * The final overloads below pass a call id of 0 and, unless one is given, a null terminal
     * connection, so an implementation must accept both.
     */
    public abstract void incomingCall(String callerNumber, String callerName, String receiverNumber, final long callId, final TerminalConnection terminalConn);
    public abstract void callHungUp(long callID, String callerSIP, String receiverNumber);
    public abstract void callPickedUp(String callerNumber, String receiverNumber, long callId);
    /**
     * Returns a raw Hashtable, so callers get untyped keys and values and must cast them.
     */
    public abstract Hashtable callerNumToCallIdMap();

    public final void incomingCall(String callerNumber, String callerName, String receiverNumber)
    {
        long callId = 0;
        incomingCall(callerNumber, callerName, receiverNumber, callId, null);
    }
    public final void incomingCall(String callerNumber, String callerName, String receiverNumber, final TerminalConnection terminalConn)
    {
        long callId = 0;
        incomingCall(callerNumber, callerName, receiverNumber, callId, terminalConn);
    }
    /**
     * Resolves the receiver SIP to an extension and forwards to the three-argument overload, which
     * calls the hook with call id 0; the caller SIP is passed as both the caller number and the
     * caller name.
     */
    public final void incomingCall(String callerSIP,String receiverSIP)
    {
        logger.log(Level.FINE, "callerSIP :{0} receiverSIP: {1}", new Object[]{callerSIP, receiverSIP}); 
        try{
            Long caller = 0L;
            String receiverNumber = null;
            try
            {
                // A NullPointerException from this lookup is taken to mean the receiver is not a
                // known user, and the event is dropped before any hook runs.
                receiverNumber = TelephonyUtil.getInstance().getExtForSIP(receiverSIP);
            }
            catch(NullPointerException e)
            {
                logger.log(Level.INFO, "shh!! The call is not for our user");
                return;
            }           
            try
            {
                caller = Long.parseLong(callerSIP);
            }
            catch(NumberFormatException e)
            {
                logger.log(Level.FINE, "Received callerSIP alone");
                caller = -1L;
            }
            incomingCall(callerSIP, callerSIP, receiverNumber);
        }catch(Exception e){
                e.printStackTrace();
            }
    }
    /**
     * Order matters: the call leaves callerMap, the receiver's technician gets the caller details
     * as hangup-call, the hook runs, and last the caller's own technician, if any, gets a
     * hangup-call message.
     */
    public final void callHungUp(String callerSIP,String receiverSIP)
    {
        try
        {
            Long caller = null;
            try
            {
                caller = Long.parseLong(callerSIP);
            }
            catch(NumberFormatException e)
            {
                logger.log(Level.INFO, "Received callerSIP alone");
                caller = -1L;
            }          
            // If either lookup throws NullPointerException, the handler below logs it and skips
            // every later step, including the removal from callerMap.
            String callerNumber = TelephonyUtil.getInstance().getExtForSIP(callerSIP);
            String receiverNumber = TelephonyUtil.getInstance().getExtForSIP(receiverSIP);
            long callId = TelephonyListenerImpl.getInstance().getCallId(callerSIP);

            callerMap.remove(callId);
            logger.log(Level.FINE,"The map after hungup is: {0}", callerMap);           
            sendPickUpOrHungUpMessageToTech(callId, receiverNumber, "hangup-call");
            callHungUp(callId, callerSIP, receiverNumber);
            HashMap extToTech = TelephonyUtil.getInstance().getExtensiontoTechIdMap();
            if(extToTech!= null)
            {
                Long techId = (Long) extToTech.get(callerNumber.toString());
                if (techId != null)
                {
                    // The payload carries only the call id, so call id 42 gives {"callId":42}.
                    Message callerMesg = new Message(new JSONObject().put("callId", callId).toString(), 5000L, "", "TelephonyNotifications" , "hangup-call" , "");
                    NotificationServlet.sendUserMessage(techId.toString(), callerMesg);
                }
            }
        }catch(NullPointerException e){
            logger.log(Level.FINE, "NullPointerException in getExtForSip... Reason: we tried to get ext for a non-existant SIP");
        }catch(Exception e){
            e.printStackTrace();
        }        
    }
    /**
     * Looks up the call id by caller number, notifies the receiver's technician as ongoing-call,
     * then runs the hook. There is no try block here, so anything getCallId or the hook throws
     * reaches the caller.
     */
    public final void callPickedUp(String callerNumber, String receiverNumber)
    {
        long callID = TelephonyListenerImpl.getInstance().getCallId(callerNumber);
        sendPickUpOrHungUpMessageToTech(callID, receiverNumber, "ongoing-call");
        callPickedUp(callerNumber, receiverNumber, callID);
    }

    /**
     * Sends nothing when the map is null or the extension has no technician. Every exception is
     * printed and swallowed, so the event handler that called it carries on.
     */
    private void sendPickUpOrHungUpMessageToTech(Long callId, String receiverNumber, String type) {
        try {
            HashMap extToTech = TelephonyUtil.getInstance().getExtensiontoTechIdMap();
            if (extToTech != null) {
                Long techId = (Long) extToTech.get(receiverNumber.toString());
                if (techId != null) {
                    JSONObject callerObj = TelephonyListenerImpl.getInstance().getCallDetails(techId).getCallerJSON(techId);
                    Message callerMesg = new Message(callerObj.toString(), 5000L, "", "TelephonyNotifications", type, "");
                    NotificationServlet.sendUserMessage(techId.toString(), callerMesg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
