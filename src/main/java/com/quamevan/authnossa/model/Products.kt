/*
 * Lists four apps, each with three name strings and an array of codes in listClains. Java
 * serialization writes enum constants by name only, so property values are not carried. Properties
 * are var on singleton constants, so any assignment is seen program-wide.
 */
package com.quamevan.authnossa.model

import java.io.Serializable

enum class Products (
    var nameKissmetrics: String,
    var slug: String,
    var nameMetrics: String,
    var listClains: Array<String>
): Serializable {

    /**
     * APP_GZH has the most codes, eleven, and is the only constant with ZH_BASICA and ZH_ENTRADA.
     */
    APP_GZH("gauchazh",
        "gzh-app",
        "gzh_app",
        arrayOf(
            "ZH_COMPLETA",
            "ZH_BASICA",
            "ZH_GRENALBAS",
            "ZH_GRENAL",
            "PI_COMPLETA",
            "ZH_ENTRADA",
            "ZH_UPSELL",
            "ZH_MIGRADO",
            "ZH_COMBO",
            "ZH_MIGRADOL",
            "ZH_COMBOL"
        )
    ),

    ZH_FLIP("jornal_digital",
        "jornal-digital-app",
        "jornal_digital",
        arrayOf(
            "ZH_COMPLETA",
            "PI_COMPLETA",
            "ZH_UPSELL",
            "ZH_MIGRADO",
            "ZH_COMBO",
            "ZH_MIGRADOL",
            "ZH_COMBOL"
        )
    ),

    /**
     * APP_GREMIO and APP_INTER list the same eight codes, but each arrayOf is a separate array, so
     * compare by content.
     */
    APP_GREMIO("tricolor",
        "tricolor-app",
        "tricolorgzh",
        arrayOf(
            "ZH_COMPLETA",
            "ZH_GRENALBAS",
            "ZH_GRENAL",
            "ZH_UPSELL",
            "ZH_MIGRADO",
            "ZH_COMBO",
            "ZH_MIGRADOL",
            "ZH_COMBOL"
        )
    ),

    APP_INTER("colorado",
        "colorado-app",
        "coloradogzh",
        arrayOf(
            "ZH_COMPLETA",
            "ZH_GRENALBAS",
            "ZH_GRENAL",
            "ZH_UPSELL",
            "ZH_MIGRADO",
            "ZH_COMBO",
            "ZH_MIGRADOL",
            "ZH_COMBOL"
        )
    )
}
