/*
 * Decides whether a catalog category counts as a movie, then checks it against one of the LABELS
 * filters; three labels use the theatrical and independent flags, the rest search the category
 * plus tags text.
 */
package com.drabetec.app;

final class MovieTypes {
  static final String[] LABELS = {"全部电影", "院线电影", "喜剧", "动作", "动画电影", "科幻", "犯罪", "爱情", "独播"};

  static boolean isMovie(String category) {
    return CatalogCategories.group(category).equals("电影") ||
        category.contains("动画电影") ||
        category.contains("动漫电影") || category.equals("动画片");
  }

  static boolean matches(String filter, String category, String tags, boolean theatrical, boolean independent) {
    if (!isMovie(category)) return false;
    if (filter.equals("全部电影")) return true;
    if (filter.equals("院线电影")) return theatrical;
    if (filter.equals("独播")) return independent;
    String evidence = category + " " + tags;
    // This filter accepts either word, so a "动漫电影" category or a "动漫" tag passes it.
    if (filter.equals("动画电影")) return evidence.contains("动画") || evidence.contains("动漫");
    return evidence.contains(filter);
  }
}
