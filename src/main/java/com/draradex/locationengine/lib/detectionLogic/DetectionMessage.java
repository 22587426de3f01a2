/*
 * Carries one posted message (sender, event, payload) through a processor's task pool and, when
 * run, hands it to its owner's route method. Afterwards it clears its per-message fields and
 * returns itself to the owner's messageQueue, where postMessage picks it up for reuse.
 */
package com.draradex.locationengine.lib.detectionLogic;

import com.draradex.locationengine.lib.core.Releasable;

import java.util.Queue;

final class DetectionMessage implements Releasable, Runnable {
    /**
     * The processor that created this message and receives it; route is called on it, and the
     * recycle queue is its own.
     */
    DetectionProcessor owner;
    DetectionProcessor node;
    DetectionEvent event;
    
    Object message;
    
    DetectionMessage(DetectionProcessor processor) {
        owner = processor;
    }
    
    @Override
    public final void release() {
        owner = null;
        node = null;
        event = null;
        message = null;
    }
    
    @Override
    public final void run() {
        DetectionProcessor owner = this.owner;
        DetectionProcessor node = this.node;
        DetectionEvent event = this.event;
        
        // A released or already-recycled message has these fields null, so running it again does
        // nothing.
        if (owner == null || node == null || event == null) {
            return;
        }
        
        owner.route(node, event, message);
        
        // Owner and queue are read again after routing: once the owner's release has nulled its
        // queue, the message is dropped rather than recycled.
        DetectionProcessor currentOwner = this.owner;
        Queue messageQueue = (currentOwner != null) ? currentOwner.messageQueue : null;
        
        // recycle this message into the owner's queue
        if (messageQueue != null) {
            this.node = null;
            this.event = null;
            message = null;
            
            messageQueue.add(this);
        }
    }
}
