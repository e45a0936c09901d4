/*
 * Lazily created singleton. getInstance is synchronized, so concurrent first calls still create
 * only one holder and one ResourceManager.
 */
package app.widget;

/**
 * The one shared ResourceManager.
 */
public final class ResourceManagerHolder {
    private static ResourceManagerHolder instance;
    public final ResourceManager resourceManager = new ResourceManager();

    public static synchronized ResourceManagerHolder getInstance() {
        if (instance == null) {
            instance = new ResourceManagerHolder();
        }
        return instance;
    }
}
