/*
 * Base for models that map a FeatureExtractor's features and a labelsPerDegree factor to label
 * probabilities, storing a base class id and a sample window in milliseconds.
 */
package com.draradex.locationengine.lib.machineLearning;

import java.util.Map;

public abstract
class ProbabilityModel
    {
    private 
    final int baseClass;

    public
    final int sampleWindowMs;

    public
    ProbabilityModel(
        int baseClass,
        int sampleWindowMs
        )
        {
        this.baseClass = baseClass;
        this.sampleWindowMs = sampleWindowMs;
        }

    public abstract 
    Map predict(
        FeatureExtractor features,
        double labelsPerDegree
        );
    }
