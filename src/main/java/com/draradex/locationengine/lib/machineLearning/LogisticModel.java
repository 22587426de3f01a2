/*
 * Binary model whose positive-label probability is the sigmoid of a linear score: the intercept
 * plus each coefficient times the feature at the paired index, multiplied by labelsPerDegree. For
 * intercept -1, one coefficient 2, feature value 1 and labelsPerDegree 1, the score is 1, so
 * labelOne gets about 0.73 and labelZero about 0.27.
 */
package com.draradex.locationengine.lib.machineLearning;

import java.util.HashMap;
import java.util.Map;

public final
class LogisticModel
    extends BinaryModel
{
    private
    double intercept;

    private
    int[] featureIndices;
    
    private
    double[] coefficients;

    public 
    LogisticModel(
        int baseClass,
        int sampleWindowMs,
        int labelNegative,
        int labelPositive,
        double intercept,
        int[] featureIndices,
        double[] coefficients
        )
        {
        super(baseClass, sampleWindowMs, labelNegative, labelPositive);

        this.intercept = intercept;

        // Indices and coefficients are paired by position, so their lengths must match; both
        // arrays are kept by reference.
        if(featureIndices.length != coefficients.length)
            throw new IllegalArgumentException("features and coefficients must be the same length");

        this.featureIndices = featureIndices;
        this.coefficients = coefficients;
        }
    
    @Override
    public final
    Map predict(
        FeatureExtractor extractor,
        double labelsPerDegree
        )
        {
        Double y_hat = this.intercept;

        int i = 0;
        while(i < this.featureIndices.length)
            {
            int index = this.featureIndices[i];
            double coeff = this.coefficients[i];
            Double x = extractor.getFeature(index);
            // One missing or NaN feature makes the whole prediction null rather than skipping that
            // term.
            if(x == null || x.isNaN() )
                {
                y_hat = null;

                break;
                }

            y_hat += coeff * x;

            i++;
            }

        Map probabilities = null;
        if(y_hat != null)
            {
            double probability = 1 / (1 + Math.exp(-y_hat * labelsPerDegree) );

            probabilities = new HashMap();
            probabilities.put(this.labelZero, 1 - probability);
            probabilities.put(this.labelOne, probability);
            }

        return probabilities;
        }
}
