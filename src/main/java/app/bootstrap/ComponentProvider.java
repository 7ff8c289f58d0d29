/*
 * Supplies the AppServices instance through getComponent().
 */
package app.bootstrap;

public interface ComponentProvider
{
    AppServices getComponent();
}
