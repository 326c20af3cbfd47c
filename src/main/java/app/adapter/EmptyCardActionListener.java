/*
 * Implementation of CardActionListener that declares no members of its own.
 */
package app.adapter;

import app.listener.CardActionListener;

public class EmptyCardActionListener implements CardActionListener {
}
