/*
 * Combines pairwise binary models into a probability over many labels. A pair takes part only
 * while both its labels are enabled in classes, which starts as every label named by the pairs and
 * changes through addClass and removeClass. predict ranks labels greedily by their mean pairwise
 * probability. Each chosen label gets that mean times the probability mass still unassigned, the
 * pairs naming it are dropped, and the loop repeats until no pair is left.
 */
package com.draradex.locationengine.lib.machineLearning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final
class PairwiseClassifier
    extends ProbabilityModel
{
    private
    List pairs;

    /**
     * Labels currently enabled; a pair is used only if both its labels are here.
     */
    private
    Set classes;

    public 
    PairwiseClassifier(
        int baseClass, 
        int sampleWindowMs,
        List pairs
        )
        {
        super(baseClass, sampleWindowMs);

        this.pairs = pairs;

        this.classes = new TreeSet();

        Iterator it = pairs.iterator();
        while(it.hasNext() )
            {
            BinaryModel family = (BinaryModel) it.next();

            this.classes.add(family.labelZero);
            this.classes.add(family.labelOne);
            }
        }
    
    @Override
    public final
    Map predict(
        FeatureExtractor extractor,
        double labelsPerDegree
        )
        {
        List predictions = new ArrayList();

        Set identifiedClasses = new TreeSet();

        Iterator it = this.pairs.iterator();
        while(it.hasNext() )
            {
            BinaryModel pair = (BinaryModel) it.next();

            int  labelZero = pair.labelZero,
                 labelOne = pair.labelOne;

            if(this.classes.contains(labelZero) && this.classes.contains(labelOne) )
                {
                Map probabilities = pair.predict(extractor, labelsPerDegree);
                // If any enabled pair cannot predict, for example because a feature is
                // unavailable, the whole result is null.
                if(probabilities == null) return null;

                predictions.add(
                    new PairwiseProbability(
                        labelZero, 
                        labelOne, 
                        (Double) probabilities.get(labelZero), 
                        (Double) probabilities.get(labelOne)
                        )
                    );

                identifiedClasses.add(labelZero);
                identifiedClasses.add(labelOne);
                }
            }

        Map pf = new HashMap();

        double parent_pf = 1;

        // repeatedly pick the label with the highest mean pairwise probability
        while(predictions.size() > 0)
            {
            Map sums = new HashMap();
            Map counts = new HashMap();
            
            it = predictions.iterator();
            while(it.hasNext() )
                {
                PairwiseProbability dc = (PairwiseProbability) it.next();

                if(sums.containsKey(dc.labelZero) )
                    sums.put(dc.labelZero, (Double) sums.get(dc.labelZero) + dc.probabilityZero);
                else
                    sums.put(dc.labelZero, dc.probabilityZero);

                if(sums.containsKey(dc.labelOne) )
                    sums.put(dc.labelOne, (Double) sums.get(dc.labelOne) + dc.probabilityOne);
                else
                    sums.put(dc.labelOne, dc.probabilityOne);

                if(counts.containsKey(dc.labelZero) )
                    counts.put(dc.labelZero, (Double) counts.get(dc.labelZero) + 1d);
                else
                    counts.put(dc.labelZero, 1d);

                if(counts.containsKey(dc.labelOne) )
                    counts.put(dc.labelOne, (Double) counts.get(dc.labelOne) + 1d);
                else
                    counts.put(dc.labelOne, 1d);
                }

            // The comparison is strict, so a tie keeps whichever top label the HashMap iteration
            // yields first.
            int k = -1;

            double max_pf = -1;

            Iterator labels = sums.keySet().iterator();
            while(labels.hasNext() )
                {
                int label = (Integer) labels.next();

                double label_pf = (Double) sums.get(label) / (Double) counts.get(label);

                if(label_pf > max_pf)
                    {
                    max_pf = label_pf;
                    k = label;
                    }
                }

            if(k == -1) return null;

            // For labels 1, 2 and 3 with pairs (1:0.8, 2:0.2), (1:0.6, 3:0.4) and (2:0.4, 3:0.6),
            // label 1 wins with mean 0.7, gets 0.7 and leaves 0.3. Only pair (2, 3) remains; 3
            // wins with 0.6 and gets 0.18, which leaves 0.12 for label 2.
            double local_pf = max_pf * parent_pf;
            pf.put(k, local_pf);

            // Subtracting each share means the final map sums to 1 once the leftover label
            // receives parent_pf.
            parent_pf -= local_pf;

            identifiedClasses.remove(k);

            List filtered = new ArrayList();
            
            it = predictions.iterator();
            while(it.hasNext() )
                {
                PairwiseProbability dc = (PairwiseProbability) it.next();

                if(dc.labelZero != k && dc.labelOne != k) filtered.add(dc);
                }
                
            predictions = filtered;
            }

        // The lowest-numbered label never picked receives the leftover mass. This needs at least
        // one enabled pair; with none the set is empty and the prediction is unavailable.
        if(identifiedClasses.isEmpty() ) return null;

        pf.put( identifiedClasses.iterator().next(), parent_pf);

        return pf;
        }

    public final
    void removeClass(
        int labelId
        )
        {
        // Disabling a label makes later predictions skip every pair naming it; the pairs
        // themselves are kept.
        this.classes.remove(labelId);
        }

    public final
    void addClass(
        int labelId
        )
        {
        // Re-enables a label; a label that appears in no pair has no effect on predict.
        this.classes.add(labelId);
        }
}
