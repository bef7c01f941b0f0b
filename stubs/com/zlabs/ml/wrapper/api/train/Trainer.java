// Stand-in for the ML library's Trainer: trains a text model from labelled rows and keeps it
// under MLConf's home (see TextModel); update adds rows to an existing model.
package com.zlabs.ml.wrapper.api.train;

import com.zlabs.ml.nlp.fasttext.FasttextParameters;
import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.TextModel;
import com.zlabs.ml.wrapper.api.UpdateType;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.zlabs.ml.wrapper.exception.MLException;

import com.zlabs.ml.wrapper.api.data.SimpleTextData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Trainer {

    private static final Logger LOGGER = Logger.getLogger(Trainer.class.getName());

    private final Algorithm algorithm;

    private Trainer(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public static Trainer getTrainer(Algorithm algorithm) {
        return new Trainer(algorithm);
    }

    /** Trains a new model; returns {"modelId", "Accuracy", "rows"}. */
    public JSONObject train(TrainerParameters params, AlgorithmParameters algorithmParams, Storage storage) throws MLException {
        List<String[]> rows = rows(params, algorithmParams);
        TextModel model = TextModel.create(algorithm.getName(), algorithmParams.toJSON(), rows);
        model.save();
        keepDataset(params, model);
        LOGGER.log(Level.INFO, "Trained model {0} on {1} rows", new Object[]{model.getModelId(), rows.size()});
        return result(model, algorithmParams);
    }

    /** Adds the rows to the model named by the key (INPLACE); returns {"modelId", "Accuracy", "rows"}. */
    public JSONObject update(TrainerParameters params, AlgorithmParameters algorithmParams, UpdateType updateType, Storage storage) throws MLException {
        TextModel model = TextModel.load(params.getModelKey().getModelId());
        model.addRows(rows(params, algorithmParams));
        model.save();
        keepDataset(params, model);
        LOGGER.log(Level.INFO, "Updated model {0}, now {1} rows", new Object[]{model.getModelId(), model.size()});
        return result(model, algorithmParams);
    }

    private List<String[]> rows(TrainerParameters params, AlgorithmParameters algorithmParams) throws MLException {
        String outputColumn = algorithmParams instanceof FasttextParameters ? ((FasttextParameters) algorithmParams).getOutputColumn() : null;
        try {
            List<String[]> rows = params.getData().getRows(outputColumn);
            if (rows.isEmpty()) {
                throw new MLException("No labelled rows to train on");
            }
            return rows;
        } catch (IOException e) {
            throw new MLException("Cannot read the training data: " + e.getMessage(), e);
        }
    }

    /** A dataset file is kept beside the model it trained (output/<modelId>/<file name>). */
    private static void keepDataset(TrainerParameters params, TextModel model) throws MLException {
        if (params.getData() instanceof SimpleTextData) {
            File source = new File(((SimpleTextData) params.getData()).getPath());
            try {
                Files.copy(source.toPath(), new File(TextModel.modelDir(model.getModelId()), source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new MLException("Cannot keep the dataset with model " + model.getModelId(), e);
            }
        }
    }

    private static JSONObject result(TextModel model, AlgorithmParameters algorithmParams) {
        return new JSONObject().put("modelId", model.getModelId()).put("Accuracy", model.accuracy(algorithmParams.toJSON())).put("rows", model.size());
    }
}
