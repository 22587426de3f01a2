/*
 * Turns MapCallback update and finish calls into numbered messages on its own
 * ServiceSupportHandler, which hands them back to handleMessage, so onUpdate and onFinish are
 * reached through the dispatcher's message handling rather than directly from the caller. update
 * resumes the handler before posting. onRelease releases and detaches the handler, after which
 * update, finish and pause all do nothing.
 */
package com.draradex.locationengine.lib.locationEngine.serviceStates;

import com.draradex.locationengine.lib.core.MapCallback;

import java.util.Map;

public abstract class ServiceState
    extends MapCallback
{
    ServiceSupportHandler handler;

    public
    ServiceState()
        {
        this.handler = new ServiceSupportHandler(this);

        }

    protected
    void handleMessage(
        int messageId,
        Object obj
        )
        {
        ServiceSupportHandler handler = this.handler;
        if(handler != null)
            switch(messageId)
                {
                case 0:
                    this.onUpdate((Map) obj);

                    break;
                case 1:
                    // finish posts no context, so onFinish always gets null; the handler is
                    // suspended only after onFinish returns, and update resumes it before its next
                    // post.
                    this.onFinish((Map) null);
                    handler.suspend();
                }

        }

    @Override
    protected
    void onRelease()
        {
        ServiceSupportHandler handler = this.handler;
        if(handler != null)
            {
            handler.release();
            this.handler = null;
            }

        }

    @Override
    public final
    void update(
        Map context
        )
        {
        ServiceSupportHandler handler = this.handler;
        if(handler != null)
            {
            handler.resume();
            handler.sendMessage(0, context);
            }

        }

    @Override
    public final
    void finish(
        Map context
        )
        {
        ServiceSupportHandler handler = this.handler;
        if(handler != null) handler.sendMessage(1, (Object) null);
        }

    protected final
    void pause()
        {
        ServiceSupportHandler handler = this.handler;
        if(handler != null) handler.sendMessage(2, (Object) null);
        }
}
