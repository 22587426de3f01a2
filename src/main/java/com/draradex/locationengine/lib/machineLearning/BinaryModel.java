package com.draradex.locationengine.lib.machineLearning;

/**
 * A model that predicts exactly two labels.
 */
public abstract
class BinaryModel
    extends ProbabilityModel
{
    /**
     * PairwiseClassifier reads both labels directly to key its predictions.
     */
    final int labelZero;
    
    final int labelOne;

    public
    BinaryModel(
        int baseClass, 
        int featuresClass,
        int labelZero, 
        int labelOne
        )
        {
        super(baseClass, featuresClass);

        this.labelZero = labelZero;
        this.labelOne = labelOne;
        }
}
