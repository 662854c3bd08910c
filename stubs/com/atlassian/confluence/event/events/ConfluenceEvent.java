/* Stand-in for the host API: see the class comment. */
package com.atlassian.confluence.event.events;

import java.util.EventObject;

/** Stand-in for the host API: base of Confluence's events, with the object that raised it as source. */
public abstract class ConfluenceEvent extends EventObject {
    protected ConfluenceEvent(Object source) {
        super(source);
    }
}
