package scheduling

/**
 * Uploads pending events; [metricsStore] is the store whose drop counts go with each upload.
 */
class UploadRunner(val metricsStore: Any)
