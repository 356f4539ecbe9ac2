/*
 * Splits itemCount rows into pages of 500 and reads the zero-based page index from the request's
 * pagination parameter. It then publishes itself as the request attribute pagination. Construction
 * fixes start, end, the page labels and a base URL, after which isInPage tests row indexes against
 * the half-open range [start, end).
 */
package com.callazo.green.web.reports;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

// ============================================================
// This class stores the range and various parameters for pagnation
// ============================================================
public class Pagination {
    private static int ROWS_PER_PAGE = 500;
    private int page;
    private int start;
    private int end;
    List<String> pages = new ArrayList<String>();
    String baseUrl;

    public Pagination(HttpServletRequest req, int itemCount) {
        initialize(req, itemCount);
    }

    private void initialize(HttpServletRequest req, int itemCount){
        String paginationStr = req.getParameter("pagination");
        page = paginationStr != null ? Integer.parseInt(paginationStr) : 0;
        String queryString = req.getQueryString();
        // Removes the "&pagination=N" pair so that links built from baseUrl can append a different
        // page number.
        baseUrl = req.getRequestURI() + "?" + (queryString == null ? "" : queryString.replace("&pagination=" + getPage(), ""));
        setItemCount(itemCount);
        req.setAttribute("pagination", this);
    }

    public int getPage(){return page;}

    public int getStart(){return start;}

    public int getEnd(){return end;}

    public String getBaseUrl(){return baseUrl;}

    private void setItemCount(int itemCount){
        createPageNumbers(itemCount);
        if(pages.size() < page) page = 0;
        if (itemCount <= ROWS_PER_PAGE) {
            start = 0;
            end = itemCount;
        }else{
            // For page 2 with 1200 items, start is 1000 and end is min(1200, 1500) = 1200.
            start = page * ROWS_PER_PAGE;
            end = Math.min(itemCount, start+ROWS_PER_PAGE);
        }
    }

    public List<String> getPageList(){
        return pages;
    }

    private void createPageNumbers(int itemCount){
        pages = new ArrayList<String>();
        if(itemCount <= ROWS_PER_PAGE) return;
        // Example: 1200 items give the labels 1-500, 501-1000 and 1001-1200, while 500 or fewer
        // items leave the list empty.
        for(int current=1; current<=itemCount; current+=ROWS_PER_PAGE) {
            pages.add(current + "-" + Math.min(itemCount, current + ROWS_PER_PAGE - 1));
        }
    }

    public boolean isInPage(int pointCount){
        return pointCount >= getStart() && pointCount < getEnd();
    }
}
