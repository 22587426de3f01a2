package com.draradex.locationengine.lib.machineLearning;

/**
 * The probabilities one pairwise model gives its two labels.
 */
final class PairwiseProbability
{
    final int labelZero;

    final int labelOne;

    final double probabilityZero;

    final double probabilityOne;

    PairwiseProbability(
        int labelZero,
        int labelOne,
        double probabilityZero,
        double probabilityOne
        )
        {
        this.labelZero = labelZero;
        this.labelOne = labelOne;
        this.probabilityZero = probabilityZero;
        this.probabilityOne = probabilityOne;
        }
}
