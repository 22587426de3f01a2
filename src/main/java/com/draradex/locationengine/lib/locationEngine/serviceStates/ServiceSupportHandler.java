/*
 * Message dispatcher created for one ServiceState and named from that state's class name; it
 * passes each handled message to the owner's handleMessage while an owner is set. release clears
 * the owner after the base release, so messages handled later are dropped.
 */
package com.draradex.locationengine.lib.locationEngine.serviceStates;

import com.draradex.locationengine.lib.concurrent.MessageDispatcher;

final
class ServiceSupportHandler
    extends MessageDispatcher
{
    ServiceState owner;

    ServiceSupportHandler(
        ServiceState owner
        )
        {
        super(owner.getClass().getName() + ":locationEngineServiceSupportHandler");

        this.owner = owner;
        }

    @Override
    public final
    void release()
        {
        super.release();
        this.owner = null;
        }

    @Override
    protected final
    void handleMessage(
        int messageId,
        Object obj
        )
        {
        ServiceState owner = this.owner;
        if(owner != null) owner.handleMessage(messageId, obj);
        }
}
