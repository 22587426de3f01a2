/*
 * Base for two-label models: keeps the label ids a subclass reports probabilities for, and passes
 * the base class and sample window on to ProbabilityModel.
 */
package com.draradex.locationengine.lib.machineLearning;

public abstract
class BinaryModel
    extends ProbabilityModel
{
    final int labelZero;
    
    final int labelOne;

    public
    BinaryModel(
        int baseClass, 
        int sampleWindowMs,
        int labelZero, 
        int labelOne
        )
        {
        super(baseClass, sampleWindowMs);

        this.labelZero = labelZero;
        this.labelOne = labelOne;
        }
}
