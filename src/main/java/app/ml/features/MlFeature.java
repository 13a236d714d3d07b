package app.ml.features;

/**
 * ML features.
 */
public enum MlFeature {
  /**
   * Face detection.
   */
  FACE_DETECTION,
  /**
   * Smart Reply feature.
   */
  SMART_REPLY,
  /**
   * Translate feature.
   */
  TRANSLATE,
  /**
   * Entity recognition in text.
   */
  ENTITY_EXTRACTION
}
