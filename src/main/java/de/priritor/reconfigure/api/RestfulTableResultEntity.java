package de.priritor.reconfigure.api;

import de.priritor.reconfigure.Utils;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Entity class that should be returned on pagination-enable RESTful calls. Contains the total number of items to be
 * loaded and the actual collection with the items loaded in current call. Numbers and size are not given as the REST
 * service should use them to generate the actual page.
 *
 * @param <T> The type of data to return.
 */
public class RestfulTableResultEntity<T> {

    private final ArrayList<T> content;
    private final int total;

    /**
     * The content is copied, so later changes to the caller's collection are not seen, and null
     * becomes an empty list. The total is kept as given and may exceed the page, e.g. 20 items of
     * 340.
     */
    public RestfulTableResultEntity(Collection<T> content, int total) {
        this.total = total;
        if(content != null) {
            this.content = new ArrayList<>(content);
        } else {
            this.content = new ArrayList<>();
        }
    }

    /**
     * Total falls back to the content size, or 0 for null.
     */
    public RestfulTableResultEntity(Collection<T> content) {
        this(content, content == null ? 0 : content.size());
    }

    public int getTotal() {
        return total;
    }

    /**
     * Returns the internal list itself, so callers' changes alter this entity.
     */
    public Collection<T> getContent() {
        return content;
    }

    public Response toResponse() {
        return Utils.toOkResponse(this);
    }
}
