package ru.torlanix.tunnel;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

final class ProfileRules {
  private ProfileRules() {}

  static String kind(String text) {
    String section = "";
    for (String raw : text.split("\\r?\\n")) {
      // Removes any BOM characters, then anything after '#', then surrounding whitespace.
      String line = raw.replace("\uFEFF", "").split("#", 2)[0].trim();
      // Headers are lowercased, so [INTERFACE] matches, but a header with trailing text never
      // equals "[interface]".
      if (line.startsWith("[")) section = line.toLowerCase(Locale.ROOT);
      // Only the key left of '=' is tested, case-insensitively; the first match returns at once.
      if (section.equals("[interface]") && line.split("=", 2)[0].trim().toLowerCase(Locale.ROOT)
          .matches("jc|jmin|jmax|s[1-4]|h[1-4]|i[1-5]|headerprotectionkey|randomtrailers|contentpaddingaddition")) {
        return "AmneziaWG";
      }
    }
    return "WireGuard";
  }

  static String sanitize(String original, Set<String> packages) throws Exception {
    // Null input and inputs over 65,536 characters are rejected before any parsing.
    if (original == null || original.length() > 65_536) throw new IllegalArgumentException("Профиль слишком большой.");
    if (packages.isEmpty()) throw new IllegalArgumentException("Выбери хотя бы одно приложение.");
    // A package needs at least two dot-separated parts, so "com.app" passes while "app" or
    // "com..app" fail.
    for (String item : packages) if (!item.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) {
      throw new IllegalArgumentException("Некорректный идентификатор приложения.");
    }
    StringBuilder clean = new StringBuilder();
    Set<String> allowed = new HashSet<>();
    int peers = 0, interfaces = 0;
    boolean inInterface = false;
    try (BufferedReader reader = new BufferedReader(new StringReader(
        original.startsWith("\uFEFF") ? original.substring(1) : original))) {
      for (String line; (line = reader.readLine()) != null; ) {
        // Comments and indentation are dropped from every line that is written back.
        String value = line.split("#", 2)[0].trim();
        if ("[Interface]".equalsIgnoreCase(value)) {
          interfaces += 1;
          // The TreeSet sorts and dedupes the packages, and the list goes right after the header;
          // old Included/Excluded lines in the interface are skipped below, so only this list
          // remains.
          clean.append("[Interface]\nIncludedApplications = ")
              .append(String.join(", ", new TreeSet<>(packages))).append('\n');
          inInterface = true;
          continue;
        }
        if ("[Peer]".equalsIgnoreCase(value)) { peers += 1; inInterface = false; }
        int equals = value.indexOf('=');
        if (equals >= 0) {
          String key = value.substring(0, equals).trim();
          if (inInterface && ("IncludedApplications".equalsIgnoreCase(key)
              || "ExcludedApplications".equalsIgnoreCase(key))) continue;
          if (!inInterface && "AllowedIPs".equalsIgnoreCase(key)) {
            allowed.addAll(Arrays.asList(value.substring(equals + 1).trim().split("\\s*,\\s*")));
          }
        }
        clean.append(value).append('\n');
      }
    }
    if (interfaces != 1 || peers != 1 || !allowed.contains("0.0.0.0/0") || !allowed.contains("::/0")) {
      throw new IllegalArgumentException("Нужен мобильный профиль с одним сервером и маршрутами 0.0.0.0/0 и ::/0.");
    }
    return clean.toString();
  }
}
