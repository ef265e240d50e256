/*
 * Holds one lookup request, made of an integer request type and a request string, together with
 * either the resolved LookupElement or an error string. All fields are final and set only by the
 * constructor, so an instance never changes once created.
 */
package de.lorvivia.xtpclient;

/**
 * An instance of the {@code LookupEvent} class represents an XTP client ID-to-name lookup request, along with an eventual reply.
 */
public final class LookupEvent {
    
    private final int requestType;
    private final String request;
    private final LookupElement lookupElement;
    private final String error;
    
    public LookupEvent(int requestType, String request, LookupElement lookupElement, String error) {
        this.requestType = requestType;
        this.request = request;
        this.lookupElement = lookupElement;
        this.error = error;
    }
    
    public int getRequestType() {
        return requestType;
    }
    
    public String getRequest() {
        return request;
    }
    
    public LookupElement getReply() {
        return lookupElement;
    }

    public String getError() {
        return error;
    }
    
    @Override
    public String toString() {
        // The error field is left out of this text, and a null reply prints as "null".
        return "["+getClass().getName()+": requestType="+requestType+", request="+request+", reply="+lookupElement+"]";
    }
}
