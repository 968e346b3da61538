package unnamed;

import java.util.Locale;

public final class MimeTypeResolver {
    public static final MimeTypeResolver INSTANCE = new MimeTypeResolver();

    public final String getMimeType(String mimeTypeOrExtension) {
        if (StringUtils.isBlank(mimeTypeOrExtension)) {
            return null;
        }
        // Locale.ROOT keeps lower-casing independent of the device locale, so the same key is
        // produced everywhere.
        String lowerCase = mimeTypeOrExtension.toLowerCase(Locale.ROOT);
        String str = (String) MimeTypeTable.getMap().get(lowerCase);
        return str == null ? MimeTypeLookup.lookup(lowerCase) : str;
    }

    public final String getMimeTypeFromUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        // Cuts the URL at '#', then at '?', then after the last '/', and finally after the last
        // '.', leaving the extension for getMimeType.
        return getMimeType(StringUtils.substringAfterLast(StringUtils.substringAfterLastDefault(StringUtils.substringBeforeDefault(StringUtils.substringBeforeDefault(url, '#', null, 2, null), '?', null, 2, null), '/', null, 2, null), '.', ""));
    }
}
