/*
 * Draws a country flag inside a clipped, tinted box and works out a country code from free-form
 * names. The four-parameter CountryFlag lowercases the code and checks once, cached per code,
 * whether a matching SVG asset exists. If it does, Coil loads the SVG; if not, flagEmoji builds a
 * regional-indicator emoji. inferCountryCode walks the ordered flagRules, and shortCodes, derived
 * from those rules, decides which keywords must match as whole tokens. The uppercase code it
 * returns can be passed straight to CountryFlag, which lowercases it again.
 */
package com.caltevel.nezalab.agakoti.ui.components

import android.content.res.AssetManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors
import java.util.Locale

/**
 * 国家/地区旗帜，默认 38×38。
 * 优先用 `assets/flags/{cc}.svg`（Coil 加载）；缺失时回退到 regional-indicator emoji。
 */
@Composable
fun CountryFlag(
    countryCode: String,
    modifier: Modifier = Modifier,
    size: Dp = 38.dp,
    rounded: Boolean = false,
) {
    // When rounded is false the corner radius is half the size, so the default 38dp gives a 19dp
    // radius and a full circle; rounded gives a rounded square with 5dp corners.
    CountryFlag(countryCode, width = size, height = size, cornerRadius = if (rounded) 5.dp else size / 2f, modifier = modifier)
}

@Composable
fun CountryFlag(
    countryCode: String,
    width: Dp,
    height: Dp,
    cornerRadius: Dp,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAgakotiColors.current
    val context = LocalContext.current
    // Lowercased so the asset path matches the lowercase file names, and so "US" and "us" share
    // one cached lookup.
    val cc = countryCode.lowercase(Locale.ROOT)
    // 资产是否存在：结果按 cc 缓存在 remember 里
    val hasSvg = remember(cc) {
        // Only two-character codes probe the assets; anything else skips the disk check and falls
        // to the emoji path, where flagEmoji returns the globe.
        if (cc.length == 2) {
            assetExists(context.assets, "flags/$cc.svg")
        } else false
    }

    // The 8% alpha tint shows behind a transparent SVG or the emoji, and the clip gives both the
    // same corner shape.
    Box(
        modifier = modifier
            .size(width = width, height = height)
            .clip(RoundedCornerShape(cornerRadius))
            .background(colors.indicator.copy(alpha = 0.08f)),
        contentAlignment = Alignment.Center,
    ) {
        if (hasSvg) {
            val request = ImageRequest.Builder(context)
                .data("file:///android_asset/flags/$cc.svg")
                .build()
            // Crop fills the whole box, and the parent's clip trims the overflow to the rounded
            // shape.
            AsyncImage(
                model = request,
                contentDescription = countryCode,
                modifier = Modifier.size(width = width, height = height),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The emoji is sized at 55% of the box height, so a 38dp box gives about 20.9sp;
            // flagEmoji uppercases countryCode itself.
            Text(
                text = flagEmoji(countryCode),
                fontSize = (height.value * 0.55f).sp,
            )
        }
    }
}

/**
 * Opening and then closing the stream serves as an existence probe; any failure counts as missing,
 * which sends CountryFlag to the emoji.
 */
private fun assetExists(assets: AssetManager, path: String): Boolean =
    try {
        assets.open(path).close()
        true
    } catch (_: Throwable) {
        false
    }

/**
 * 把两位国家代码转换为对应的 regional indicator 旗帜 emoji。
 * 例如 "US" -> "🇺🇸"，长度不为 2 时返回地球 emoji。
 */
fun flagEmoji(countryCode: String): String {
    val cc = countryCode.uppercase(Locale.ROOT)
    if (cc.length != 2) return "🌐"
    // 0x1F1E6 is regional indicator A, and each letter is offset by its distance from 'A'. For
    // "US", U is 20 past A, giving 0x1F1FA, and S gives 0x1F1F8; toChars yields a surrogate pair
    // for each.
    val first = Character.toChars(0x1F1E6 - 'A'.code + cc[0].code)
    val second = Character.toChars(0x1F1E6 - 'A'.code + cc[1].code)
    return first.concatToString() + second.concatToString()
}

/**
 * Order matters because inferCountryCode returns the first rule that hits: "hk" and "mo" come
 * before "cn", so "China Hong Kong" resolves to HK, and "cn" is tested last; "id" comes before
 * "in" because 印度尼西亚 contains 印度.
 */
private val flagRules: List<FlagRule> = listOf(
        FlagRule("hk", listOf("香港", "hk", "hong kong", "hongkong")),
        FlagRule("mo", listOf("澳门", "澳門", "macau", "macao", "mo")),
        FlagRule("tw", listOf("台湾", "台灣", "tw", "taiwan")),
        FlagRule("jp", listOf("日本", "jp", "japan", "tokyo", "osaka", "东京", "東京", "大阪")),
        FlagRule("sg", listOf("新加坡", "sg", "singapore", "狮城", "獅城")),
        FlagRule("us", listOf("美国", "美國", "us", "usa", "united states", "america", "洛杉矶", "洛杉磯", "硅谷", "矽谷", "纽约", "紐約", "圣何塞", "聖何塞", "西雅图", "西雅圖", "los angeles", "new york", "seattle", "silicon valley", "san jose", "dallas", "chicago", "miami", "atlanta", "denver", "phoenix")),
        FlagRule("kr", listOf("韩国", "韓國", "kr", "korea", "seoul", "首尔", "首爾")),
        FlagRule("gb", listOf("英国", "英國", "uk", "gb", "britain", "united kingdom", "london", "伦敦", "倫敦")),
        FlagRule("de", listOf("德国", "德國", "de", "germany", "frankfurt", "法兰克福", "法蘭克福")),
        FlagRule("fr", listOf("法国", "法國", "fr", "france", "paris", "巴黎")),
        FlagRule("ca", listOf("加拿大", "ca", "canada", "toronto", "vancouver", "多伦多", "多倫多", "温哥华", "溫哥華")),
        FlagRule("au", listOf("澳大利亚", "澳大利亞", "澳洲", "au", "australia", "sydney", "悉尼", "墨尔本", "墨爾本")),
        FlagRule("id", listOf("印尼", "印度尼西亚", "印度尼西亞", "id", "indonesia", "雅加达", "雅加達")),
        FlagRule("in", listOf("印度", "in", "india", "mumbai", "孟买", "孟買")),
        FlagRule("ru", listOf("俄罗斯", "俄羅斯", "ru", "russia", "moscow", "莫斯科")),
        FlagRule("br", listOf("巴西", "br", "brazil", "圣保罗", "聖保羅")),
        FlagRule("nl", listOf("荷兰", "荷蘭", "nl", "netherlands", "amsterdam", "阿姆斯特丹")),
        FlagRule("tr", listOf("土耳其", "tr", "turkey", "türkiye", "istanbul", "伊斯坦布尔", "伊斯坦布爾")),
        FlagRule("th", listOf("泰国", "泰國", "th", "thailand", "bangkok", "曼谷")),
        FlagRule("vn", listOf("越南", "vn", "vietnam")),
        FlagRule("ph", listOf("菲律宾", "菲律賓", "ph", "philippines", "马尼拉", "馬尼拉")),
        FlagRule("my", listOf("马来西亚", "馬來西亞", "my", "malaysia", "吉隆坡")),
        FlagRule("ar", listOf("阿根廷", "ar", "argentina", "布宜诺斯艾利斯", "布宜諾斯艾利斯")),
        FlagRule("it", listOf("意大利", "义大利", "義大利", "it", "italy", "米兰", "米蘭", "罗马", "羅馬")),
        FlagRule("es", listOf("西班牙", "es", "spain", "马德里", "馬德里")),
        FlagRule("ch", listOf("瑞士", "ch", "switzerland", "苏黎世", "蘇黎世")),
        FlagRule("se", listOf("瑞典", "se", "sweden", "斯德哥尔摩", "斯德哥爾摩")),
        FlagRule("ie", listOf("爱尔兰", "愛爾蘭", "ie", "ireland", "都柏林")),
        FlagRule("pl", listOf("波兰", "波蘭", "pl", "poland", "华沙", "華沙")),
        FlagRule("il", listOf("以色列", "il", "israel", "特拉维夫", "特拉維夫")),
        FlagRule("za", listOf("南非", "za", "south africa")),
        FlagRule("mx", listOf("墨西哥", "mx", "mexico")),
        FlagRule("cl", listOf("智利", "cl", "chile")),
        FlagRule("co", listOf("哥伦比亚", "哥倫比亞", "co", "colombia")),
        FlagRule("ae", listOf("阿联酋", "阿聯酋", "ae", "uae", "迪拜", "dubai")),
        FlagRule("ng", listOf("尼日利亚", "尼日利亞", "nigeria", "lagos", "abuja", "ng")),
        FlagRule("cn", listOf("中国", "中國", "cn", "china", "上海", "北京", "广州", "廣州", "深圳")),
    )

/**
 * These are the two-letter lowercase keywords such as "us" and "hk". As plain substrings they
 * would hit inside words: "russia" contains "us", and since the us rule comes before ru it would
 * resolve to US.
 */
private val shortCodes = flagRules.flatMap { it.keywords }
    .filter { it.length == 2 && it.all { char -> char in 'a'..'z' } }
    .toSet()

/**
 * 从名称中推断国家代码，未命中时返回空串。
 */
fun inferCountryCode(name: String): String {
    // Lowercased once so the substring checks line up with the lowercase keywords; Chinese text is
    // unchanged.
    val n = name.lowercase(Locale.ROOT)
    // Rules are tried in list order. A short code only counts when it sits at the start or end or
    // next to a space, -, _, ., | or ·, so "hk-01" hits HK but "shk" does not.
    flagRules.forEach { rule ->
        val hit = rule.keywords.any { keyword ->
            if (keyword in shortCodes) {
                ("(?:^|[\\s\\-_.|·])" + Regex.escape(keyword) + "(?:$|[\\s\\-_.|·])").toRegex(RegexOption.IGNORE_CASE).containsMatchIn(n)
            } else {
                // Longer keywords match anywhere, so "tokyo01" resolves to JP.
                n.contains(keyword)
            }
        }
        // Returns an uppercase code, for example "HK".
        if (hit) return rule.code.uppercase(Locale.ROOT)
    }
    // With no match the result has length 0, so CountryFlag skips the asset probe and shows the
    // globe emoji.
    return ""
}
