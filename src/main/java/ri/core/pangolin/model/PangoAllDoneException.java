package ri.core.pangolin.model;

/**
 * Signals that processing has run its course.
 */
@SuppressWarnings("serial")
public class PangoAllDoneException extends Exception {

}
