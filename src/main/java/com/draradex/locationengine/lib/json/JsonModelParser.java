/*
 * Builds a PairwiseClassifier from JSON model text. A subclass supplies the parsing through
 * getObject. loadModel reads the root's "r" and "s" values, then turns each entry of its "m" array
 * into a LogisticModel. The public static instance field can hold one parser that all callers
 * share.
 */
package com.draradex.locationengine.lib.json;

import com.draradex.locationengine.lib.machineLearning.LogisticModel;
import com.draradex.locationengine.lib.machineLearning.PairwiseClassifier;

import java.util.ArrayList;
import java.util.List;

public abstract class JsonModelParser
{
	protected abstract JsonObject getObject(String json);

	public final PairwiseClassifier loadModel(String json)
	{
		JsonObject rootObject = getObject(json);

		// These two root values are copied into every LogisticModel as well as into the classifier
		// itself.
		int rootClass = rootObject.getInt("r");
		int sampleWindowMs = rootObject.getInt("s");
		JsonArray models = rootObject.getArray("m");

		List<LogisticModel> logisticModels = new ArrayList<LogisticModel>();

		for (int i = 0; i < models.size(); i++)
		{
			JsonObject modelObject = models.getObject(i);

			int negativeClass = modelObject.getInt("a");
			int positiveClass = modelObject.getInt("b");
			double intercept = modelObject.getDouble("i");
			int[] featureIndices = JsonArrayConverter.toIntArray(modelObject.getArray("f"));
			double[] coefficients = JsonArrayConverter.toDoubleArray(modelObject.getArray("c"));

			logisticModels.add(new LogisticModel(rootClass, sampleWindowMs, negativeClass, positiveClass, intercept, featureIndices, coefficients));
		}

		return new PairwiseClassifier(rootClass, sampleWindowMs, logisticModels);
	}

	public static JsonModelParser instance;
}
