/*
 * Writes page-navigation links into a caller-supplied buffer for a listing whose pages run from 0
 * to maxPage inclusive. Both methods emit the same first, previous, next and last links around the
 * page numbers. They differ only in which numbers they list: a window around the current page, or
 * every page.
 */
package net.dratenix.nojs.pages;

public class Paginator {

    private Paginator(){}

    /**
     * Lists only pages within five of the current one, clipped to 0 and maxPage. Page 7 with
     * maxPage 10 lists pages 2 to 10, and page 2 lists pages 0 to 7.
     */
    public static void createContiguousIndex(Integer page, StringBuffer b, int maxPage) {

        int minRange = (page-5)>0?page-5:0;
        int maxRange = (page+5)<maxPage?page+5:maxPage;

        if(page!=0) {
            b.append("<a href=\"").append("/r/prospects?page=").append(0).
                    append("\" title=\"first\">").append("<i class=\"fa fa-fast-backward\"></i>").append("</a><br/><br/>");
        }
        // The previous link appears only from page 2 onward, because for page 1 the previous page,
        // page 0, is already the target of the first link.
        if((page-1)>0) {
            b.append("<a href=\"").append("/r/prospects?page=").append(page-1).
                    append("\" title=\"previous\">").append("<i class=\"fa fa-arrow-left\"></i>").append("</a> ");
        }

        // The current page is printed in bold without a link, and every other number links to its
        // page.
        for(int i = minRange; i<=maxRange; i++) {
            if(i!=page) {
                b.append("<a href=\"").append("/r/prospects?page=").append(i).append("\">").append(i).append("</a> ");
            }else{
                b.append(" <b>").append(i).append("</b> ");
            }
        }
        // The next link is left out on the last two pages. With maxPage 10 it appears up to page
        // 8, so it points at most to page 9.
        if((page+1)<maxPage) {
            b.append("<a href=\"").append("/r/prospects?page=").append(page+1).
                    append("\" title=\"next\">").
                    append("<i class=\"fa fa-arrow-right\"></i>").append("</a> ");
        }
        if(page!=maxPage) {
            b.append("<br/><br/><a href=\"").append("/r/prospects?page=0").append(maxPage).
                    append("\" title=\"last\">").append("<i class=\"fa fa-fast-forward\"></i>").append("</a> ");
        }
    }

    public static void createFullIndex(Integer page, StringBuffer b, int maxPage) {

        if(page!=0) {
            b.append("<a href=\"").append("/r/prospects?page=").append(0).
                    append("\" title=\"first\">").append("<i class=\"fa fa-fast-backward\"></i>").append("</a><br/><br/>");
        }
        if((page-1)>0) {
            b.append("<a href=\"").append("/r/prospects?page=").append(page-1).
                    append("\" title=\"previous\">").append("<i class=\"fa fa-arrow-left\"></i>").append("</a> ");
        }

        // Lists every page from 0 to maxPage, so the output grows with the page count.
        for(int i = 0; i<=maxPage; i++) {
            if(i!=page) {
                b.append("<a href=\"").append("/r/prospects?page=").append(i).append("\">").append(i).append("</a> ");
            }else{
                b.append(" <b>").append(i).append("</b> ");
            }
        }
        if((page+1)<maxPage) {
            b.append("<a href=\"").append("/r/prospects?page=").append(page+1).
                    append("\" title=\"next\">").
                    append("<i class=\"fa fa-arrow-right\"></i>").append("</a> ");
        }
        if(page!=maxPage) {
            b.append("<br/><br/><a href=\"").append("/r/prospects?page=0").append(maxPage).
                    append("\" title=\"last\">").append("<i class=\"fa fa-fast-forward\"></i>").append("</a> ");
        }
    }




}
