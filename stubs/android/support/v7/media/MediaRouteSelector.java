/*
 * Stand-in for the support library's MediaRouteSelector (android.support.v7.media.MediaRouteSelector,
 * mediarouter-v7): the control categories a route must offer.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    final List<String> controlCategories;

    MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public static final class Builder {
        private final List<String> controlCategories = new ArrayList<String>();

        /**
         * This stub accepts a null category, unlike the support library, which throws
         * IllegalArgumentException.
         */
        public Builder addControlCategory(String category) {
            if (!controlCategories.contains(category)) {
                controlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<String>(controlCategories));
        }
    }
}
