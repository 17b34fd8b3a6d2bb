/*
 * Wraps a network failure as a checked exception that carries an HTTP-style status code, with a
 * subclass and a helper for the IP-restriction case, which is marked by the IP_RESTRICTIONS text.
 */
package com.pelviria.networklibs;

/**
 * 網路錯誤封裝
 */
public class WebError extends Exception{
    public static final int SC_NO_CONTENT = 204;
    public static final int STATUS_CODE_FORMATGSON_ERROR = 888;
    public static final int STATUS_CODE_TIME_OUT = 408;
    public static final int STATUS_CODE_IP_RESTRICTION = 478;

    public static final String IP_RESTRICTIONS = "IpRestrictions";

    private static final long serialVersionUID = -5349178559979831397L;

    public int statusCode = 0;

    public WebError(String msg, int statusCode){
        super(msg);
        this.statusCode = statusCode;
    }

    /**
     * Matches by substring, so any message that contains IP_RESTRICTIONS counts; a null message
     * gives false.
     */
    public static boolean isIpRestriction(String errorMsg){
        return errorMsg != null && errorMsg.contains(IP_RESTRICTIONS);
    }


    public static class IpRestrictionWebError extends WebError {
        public IpRestrictionWebError (){
            super(IP_RESTRICTIONS, STATUS_CODE_IP_RESTRICTION);
        }
    }


}
