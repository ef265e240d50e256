/*
 * Contract for a dated event with its event definition, short and long messages, listener
 * registration, and performActions, which returns a boolean.
 */
package de.lorvivia.xtpclient.events;

import java.util.Date;

public interface TBMXEvent {
    public EventDefinition<?> getAssociatedEventDefinition();
    
    public Date getDate();
    
    public String getShortMessage();
    
    public String getLongMessage();
    
    public boolean performActions();
    
    public void addListener(EventListener listener);
    
    public void removeListener(EventListener listener);
}
