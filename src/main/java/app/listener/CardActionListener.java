package app.listener;

/**
 * Listener for actions on a saved card. It declares no methods of its own.
 */
public interface CardActionListener {
}
