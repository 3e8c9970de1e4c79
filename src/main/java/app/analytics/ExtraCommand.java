package app.analytics;

/**
 * Event that CommandFactory.createExtraCommand posts on the EventBus when the dispatch status has
 * been refreshed; its subscribers redraw their panels from GlobalState. It carries no data.
 */
public class ExtraCommand {
}
