/**
 * Returns constant configuration strings for a fixed set of keys (names, version, the two score
 * check-code factors, site and share addresses); any key not matched returns an empty string.
 */
final class ConfigStrings {
	
     public static String lookup(String key) {
         if(key=="site") {
             return "Gamehub";
         } else if(key=="game") {
             return "Pong";
         } else if(key=="version") {
             return "1.0";
         } else if(key=="scoreparam1") {
             return "1277";
         } else if(key=="scoreparam2") {
             return "137";
         } else if(key=="siteUrl") {
             return "http://www.gamehub.example";
         } else if(key=="shareUrl") {
             return "http://m.facebook.com/sharer.php?u=http://www.gamehub.example/index.php?gameid=8";
         }
         return "";
     }
     
}
