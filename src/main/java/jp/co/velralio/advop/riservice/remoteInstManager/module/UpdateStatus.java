/*
 * Keeps one process-wide update state in static fields: a status code from the three STATUS_
 * constants, a reboot-needed flag and the isCvmData flag.
 */
package jp.co.velralio.advop.riservice.remoteInstManager.module;

public class UpdateStatus {

    public static final int STATUS_NOMAL = 0;
    public static final int STATUS_WAITING_TO_RESTART = 1;
    public static final int STATUS_RESTARTING = 2;

    private static int status = STATUS_NOMAL;
    private static boolean NECCESSARY_REBOOT;
    private static boolean isCvmData = false;
    
    public static boolean getRebootFlag(){
        return NECCESSARY_REBOOT;
    }
    
    public static int getStatus(){
        return status;
    }
    
    public static void initStatus(){
        setStatusNomal();
    }

    public static boolean isCvmData(){
        return isCvmData;
    }
    
    public static void neccessaryToRestart(){
        NECCESSARY_REBOOT = true;
    }

    public static void setCvmData(boolean is){
        isCvmData = is;
    }
    
    /**
     * This method, also reached through initStatus, is the only place that clears the reboot flag
     * and isCvmData; the other status setters change only the status code, so a reboot request
     * survives moving to waiting or restarting.
     */
    public static void setStatusNomal(){
        status = STATUS_NOMAL;
        NECCESSARY_REBOOT = false;
        isCvmData = false;
    }
    
    public static void setStatusRestarting(){
        status = STATUS_RESTARTING;
    }
    
    public static void setStatusWaitingToRestart(){
        status = STATUS_WAITING_TO_RESTART;
    }
}
