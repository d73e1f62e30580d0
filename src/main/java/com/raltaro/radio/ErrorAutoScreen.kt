/*
 * Shows an Android Auto screen carrying a fixed error message.
 */
package com.raltaro.radio

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.MessageTemplate

/**
 * Экран Android Auto для отображения ошибок
 */
class ErrorAutoScreen(
    carContext: CarContext,
    private val message: String,
    private val useRussianStrings: Boolean = false
) : Screen(carContext) {
    
    /**
     * The title is the hard-coded Russian word when useRussianStrings is set, otherwise the app's
     * error string resource.
     */
    override fun onGetTemplate(): MessageTemplate {
        return MessageTemplate.Builder(message)
            .setTitle(if (useRussianStrings) "Ошибка" else carContext.getString(com.raltaro.radio.R.string.error))
            .build()
    }
}
