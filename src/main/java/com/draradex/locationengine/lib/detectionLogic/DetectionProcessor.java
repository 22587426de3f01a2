/*
 * Base for detection steps that hand messages to one another asynchronously. postTo, sendToNext
 * and notifyNext call the target's postMessage, which fills a DetectionMessage and submits it to
 * the target's task pool; when that task runs, route dispatches to handleEventStart or
 * handleEventStop depending on whether the target is attached. attach stores nextNode and
 * currentEvent, the single downstream target and event used by sendToNext and notifyNext, and
 * attach(null, null) detaches. After release, postMessage silently drops anything sent to this
 * processor.
 */
package com.draradex.locationengine.lib.detectionLogic;

import com.draradex.locationengine.lib.concurrent.ConcurrencyManager;
import com.draradex.locationengine.lib.concurrent.TaskPool;
import com.draradex.locationengine.lib.core.Releasable;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class DetectionProcessor implements Releasable {
    // --- fields
    
    Queue messageQueue = new ConcurrentLinkedQueue();
    /**
     * Messages posted to this processor run on this pool, named from the runtime class, e.g.
     * com.draradex.locationengine.lib.detectionLogic.features.GpsLocationFeature:messageQueueThreadPool.
     * messageQueue above holds spent messages for reuse, not pending work.
     */
    TaskPool threadPool = ConcurrencyManager.getInstance().getPool(getClass().getName() + ":" + "messageQueueThreadPool");
    
    public DetectionProcessor nextNode;
    public DetectionEvent currentEvent;
    
    // --- constructors ------------------------------------------------------
    
    public DetectionProcessor() {
    }
    
    // --- methods (abstract) ------------------------------------------------
    
    protected abstract void handleEventStart(DetectionProcessor node, DetectionEvent eventType, Object event);
    protected abstract void handleEventStop(DetectionProcessor node, DetectionEvent eventType, Object event);
    
    // --- methods (public) --------------------------------------------------
    
    @Override
    public void release() {
        nextNode = null;
        currentEvent = null;
        
        {
            TaskPool ref = threadPool;
            
            if (ref != null) {
                ref.release();
                threadPool = null;
            }
        }
        
        {
            // Releases each recycled message so that a stray run of one returns at once.
            Queue ref = messageQueue;
            
            if (ref != null) {
                synchronized (ref) {
                    Iterator iterator = ref.iterator();
                        
                    while (iterator.hasNext()) {
                        DetectionMessage p = (DetectionMessage)iterator.next();
                        p.release();
                        iterator.remove();
                    }
                }
                
                messageQueue = null;
            }
        }
    }
    
    public final void attach(DetectionProcessor node, DetectionEvent event) {
        nextNode = node;
        currentEvent = event;
    }
    
    public final synchronized void postMessage(DetectionProcessor node, DetectionEvent event, Object message) {
        Queue ref1 = messageQueue;
        TaskPool ref2 = threadPool;
        
        // Both are null only after release, so posts to a released processor are dropped.
        if (ref1 == null || ref2 == null) {
            return;
        }
        
        // reuse a recycled message if one is available
        DetectionMessage p;
        Object m = ref1.peek();
        
        if (m != null) {
            p = (DetectionMessage)ref1.remove();
        }
        else {
            // The new message is owned by this processor, so after it runs it is recycled into
            // this processor's queue.
            p = new DetectionMessage(this);
        }
        
        p.node = node;
        p.event = event;
        p.message = message;
        
        ref2.submit(p);
    }
    
    /**
     * While attached, every incoming message goes to handleEventStop with nextNode as the node,
     * not the sender; only a detached processor sees the sender, through handleEventStart.
     */
    protected void route(DetectionProcessor node, DetectionEvent event, Object message) {
        if (nextNode != null && currentEvent != null) {
            handleEventStop(nextNode, event, message);
        }
        else {
            handleEventStart(node, event, message);
        }
    }
    
    /**
     * Both do nothing while detached, because postTo skips a null node or event.
     */
    public final void sendToNext(Object message) {
        postTo(nextNode, currentEvent, message);
    }
    
    public final void notifyNext() {
        postTo(nextNode, currentEvent, null);
    }
    
    /**
     * This processor is passed as the sender, which the target's handleEventStart receives as its
     * node.
     */
    public final void postTo(DetectionProcessor node, DetectionEvent event, Object message) {
        if (node != null && event != null) {
            node.postMessage(this, event, message);
        }
    }
}
