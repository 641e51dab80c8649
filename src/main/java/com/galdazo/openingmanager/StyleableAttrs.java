package com.galdazo.openingmanager;

/**
 * Attribute sets of the app's custom views, as declared in res/values/attrs.xml. Each has one
 * float attribute, read at index 0.
 */
public final class StyleableAttrs {
    /** The evaluation shown by EngineEvaluationGraph (-14..14). */
    public static final int[] EngineEvaluationGraph = R.styleable.EngineEvaluationGraph;
    /** The filled ratio shown by CorrectIncorrectRatioGraph (0..1). */
    public static final int[] CorrectIncorrectRatioGraph = R.styleable.CorrectIncorrectRatioGraph;

    private StyleableAttrs() {
    }
}
