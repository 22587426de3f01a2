/*
 * A singleton that lazily loads two PairwiseClassifier models from classpath resources. Each load
 * reads the whole resource as text, decrypts it with a key from Crypto.computeKey, parses the JSON
 * with JsonModelParser and caches the result. Any exception is printed and logged and the method
 * returns null. Because the cache stays null after a failure, the next call tries the load again.
 */
package com.draradex.locationengine.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import com.draradex.locationengine.lib.json.JsonModelParser;
import com.draradex.locationengine.lib.machineLearning.PairwiseClassifier;

public final class ResourceManager {
	final static ResourceManager instance;
	PairwiseClassifier model;
	PairwiseClassifier armaoModel;

	static {
		// The instance is created once, when the class initializes.
		instance = new ResourceManager();
	}

	private ResourceManager() {
	}

	public static ResourceManager getInstance() {
		return instance;
	}

	public final PairwiseClassifier loadModel() {
		if (model == null) {
			InputStream is = null;
			ByteArrayOutputStream baos = null;

			try {
				try {
					is = getClass().getResourceAsStream("/model/arm.dat");
					baos = new ByteArrayOutputStream();

					byte[] b = new byte[4096];
					// If the resource is missing, is is null and this read throws. The catch below
					// handles it and model stays null.
					for (int n; (n = is.read(b)) != -1;) {
						baos.write(b, 0, n);
					}
					baos.flush();
					String inputText = new String(baos.toByteArray());

					inputText = Crypto.decrypt(inputText, Crypto.computeKey("S3ns3Th3P4th!S3n"));
					model = JsonModelParser.instance.loadModel(inputText);
				}
				finally {
					if (baos != null) {
						baos.close();
					}
					if (is != null) {
						is.close();
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				ErrorLogger.logError("ResourceManager", ex);
			}
		}

		return model;
	}

	public final PairwiseClassifier loadArmaoModel() {
		// This method caches its own model, separate from the one returned by loadModel.
		if (armaoModel == null) {
			InputStream is = null;
			ByteArrayOutputStream baos = null;

			try {
				try {
					is = getClass().getResourceAsStream("/model/armao.dat");
					baos = new ByteArrayOutputStream();

					byte[] b = new byte[4096];
					for (int n; (n = is.read(b)) != -1;) {
						baos.write(b, 0, n);
					}
					baos.flush();
					String inputText = new String(baos.toByteArray());

					inputText = Crypto.decrypt(inputText, Crypto.computeKey("S3ns3Th3P4th!S3n"));
					armaoModel = JsonModelParser.instance.loadModel(inputText);
				}
				finally {
					if (baos != null) {
						baos.close();
					}
					if (is != null) {
						is.close();
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				ErrorLogger.logError("ResourceManager", ex);
			}
		}

		return armaoModel;
	}
}
