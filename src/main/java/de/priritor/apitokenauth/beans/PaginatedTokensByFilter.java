/*
 * Builds one page of token records from a filter query, along with links to the pages before and
 * after it. The constructor stores the paging numbers and the records as given. It then builds the
 * previous and next links from the canonical base URL, a page number, the limit and the filter
 * query string. A link is left as an empty string when the offset shows there is no page in that
 * direction. The other members are getters and setters that JSON mapping uses.
 */
package de.priritor.apitokenauth.beans;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect
public class PaginatedTokensByFilter {
    private int total;

    private int totalPages;
    private int currentPage;

    private int offset;
    private int limit;

    private List<UserApiTokenRecord> content;


    private PaginationLinks paginationLinks;

    /**
     * filterString must not be null, because isEmpty is called on it; pass an empty string when
     * there is no filter. The counts and the content list are stored without any checks.
     */
    public PaginatedTokensByFilter(@ComponentImport ApplicationProperties applicationProperties, int total, int totalPages, int currentPage, int offset, int limit, List<UserApiTokenRecord> content, String filterString) {
        this.totalPages = totalPages;
        this.currentPage = currentPage;
        this.offset = offset;
        this.limit = limit;
        this.content = content;
        this.total = total;

        String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);

        String previousPage = "";

        // The filter comes after the limit parameter, so it needs its own separator. For example,
        // "user=x" becomes "&user=x", while an empty filter adds nothing.
        if (!filterString.isEmpty()) {
            filterString = "&" + filterString;
        }

        int previousPageNumber = 0;
        // Keeps the previous page number at zero or above, so page 0 links back to page 0.
        if ((currentPage -1) >= 0) {
            previousPageNumber = (currentPage -1);
        }
        previousPage = baseUrl + "/rest/de.priritor.apitokenauth/latest/user/tokensByFilter?page=" + previousPageNumber + "&limit=" + limit + filterString;
        // There is no previous page when the offset is less than one limit. For example, offset 10
        // with limit 20 gives -10, so the link is cleared. Offset 20 with limit 20 gives 0, so the
        // link to currentPage - 1 is kept.
        if ((offset - limit) < 0) {
            previousPage = "";
        }

        String nextPage = "";

        int nextPageNumber = 0;
        // Falls back to 0 when currentPage + 1 is past totalPages. The URL built below is kept
        // only if the offset check does not clear it.
        if ((currentPage +1) <= totalPages) {
            nextPageNumber = (currentPage +1);
        }

        nextPage = baseUrl + "/rest/de.priritor.apitokenauth/latest/user/tokensByFilter?page=" + nextPageNumber + "&limit=" + limit + filterString;
        // The link is cleared once this page reaches the last record. For example, with total 45
        // and limit 20, offset 20 gives 40 < 45, so the link is kept. Offset 40 gives 60 >= 45, so
        // it is cleared.
        if ((offset + limit) >= total) {
            nextPage = "";
        }

        this.paginationLinks = new PaginationLinks(baseUrl, previousPage, nextPage);
    }

    /**
     * No-argument constructor for JSON deserialization. It leaves every field at its default, with
     * no links.
     */
    private PaginatedTokensByFilter() {
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public List<UserApiTokenRecord> getContent() {
        return content;
    }

    public void setContent(List<UserApiTokenRecord> content) {
        this.content = content;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setPaginationLinks(PaginationLinks paginationLinks) {
        this.paginationLinks = paginationLinks;
    }

    public PaginationLinks getPaginationLinks() {
        return paginationLinks;
    }

    @JsonAutoDetect
    public static class PaginationLinks {

        private String baseUrl;

        private String previousPage;
        private String nextPage;

        public PaginationLinks(String baseUrl, String previousPage, String nextPage) {
            this.baseUrl = baseUrl;
            this.previousPage = previousPage;
            this.nextPage = nextPage;
        }

        private PaginationLinks() {
        }

        public String getPreviousPage() {
            return previousPage;
        }

        public void setPreviousPage(String previousPage) {
            this.previousPage = previousPage;
        }

        public String getNextPage() {
            return nextPage;
        }

        public void setNextPage(String nextPage) {
            this.nextPage = nextPage;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }
    }
}
