/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): RFC 3986 resolution of a
 * reference against a base URI, done on the strings, so it also works for custom schemes and for
 * provider URLs java.net.URI refuses.
 */
package androidx.media3.common.util;

import android.net.Uri;

public final class UriUtil {
    public static Uri resolveToUri(String baseUri, String referenceUri) { return Uri.parse(resolve(baseUri, referenceUri)); }

    public static String resolve(String base, String reference) {
        // An absolute reference comes back untouched here, while media3 also removes its dot
        // segments, so a path such as /a/../b stays as written.
        if (reference.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:.*")) return reference;
        int hash = base.indexOf('#');
        if (hash >= 0) base = base.substring(0, hash);
        int colon = base.indexOf(':');
        String scheme = colon > 0 && base.substring(0, colon).matches("[a-zA-Z][a-zA-Z0-9+.-]*") ? base.substring(0, colon + 1) : "";
        String rest = base.substring(scheme.length());
        String authority = "";
        if (rest.startsWith("//")) {
            int end = 2;
            while (end < rest.length() && "/?".indexOf(rest.charAt(end)) < 0) end++;
            authority = rest.substring(0, end);
            rest = rest.substring(end);
        }
        int question = rest.indexOf('?');
        String path = question >= 0 ? rest.substring(0, question) : rest;
        String query = question >= 0 ? rest.substring(question) : "";
        // A network-path reference also skips dot-segment removal here, unlike media3, which
        // normalizes its path after prefixing the base scheme.
        if (reference.startsWith("//")) return scheme + reference;
        if (reference.isEmpty()) return scheme + authority + path + query;
        if (reference.startsWith("?") || reference.startsWith("#")) return scheme + authority + path + (reference.startsWith("#") ? query : "") + reference;
        int tail = reference.length();
        for (char c : new char[] {'?', '#'}) { int at = reference.indexOf(c); if (at >= 0 && at < tail) tail = at; }
        String referencePath = reference.substring(0, tail);
        String merged = referencePath.startsWith("/") ? referencePath
            : (!authority.isEmpty() && path.isEmpty() ? "/" : path.substring(0, path.lastIndexOf('/') + 1)) + referencePath;
        return scheme + authority + removeDotSegments(merged) + reference.substring(tail);
    }

    private static String removeDotSegments(String path) {
        String[] parts = path.split("/", -1);
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            boolean last = i == parts.length - 1;
            if (part.equals(".")) { if (last) out.add(""); }
            else if (part.equals("..")) { if (out.size() > 1 || (out.size() == 1 && !out.get(0).isEmpty())) out.remove(out.size() - 1); if (last) out.add(""); }
            else out.add(part);
        }
        return String.join("/", out);
    }

    private UriUtil() {}
}
