/*
 * Holds one flat record mixing canteen, category and product fields with per-item selection, stock
 * and cart quantity. Every property is mutable and has a default of zero, empty string,
 * zero-point-zero or false, so an instance can be created with no arguments and filled in
 * afterwards.
 */
package android.calltech.com.model

/**
 * The generated equals, hashCode and copy cover every property, including the mutable
 * cart_quantity and is_selected. Changing one of them on an instance already used as a hash key or
 * set element changes its hash and breaks lookup.
 */
data class DataCanteen(var is_selected: Int = 0,
                       var canteen_id: Int = 0,
                       var user_unique_id: String? = "",
                       var school_id: Int = 0,
                       var canteen_name: String? = "",
                       var category_id: Int = 0,
                       var category_name: String? = "",
                       var category_name_ar: String? = "",
                       var product_name: String? = "",
                       var product_id: Int = 0,
                       var product_description: String? = "",
                       var product_price: Double = 0.0,
                       var base_price: Double = 0.0,
                       var product_stock: Int = 0,
                       var product_code: String? = "",
                       var product_color: String? = "",
                       var product_image: String? = "",
                       var product_calories: Int? = 0,
                       var cart_quantity: Int = 0,
                       var is_forbidden: Boolean=false)
