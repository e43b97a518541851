package partisan.weforge.xyz.pulse

/**
 * Dialled number to the random alias that stands for it in the logs; callers synchronize on it.
 */
class AliasCache : HashMap<String, String>()
