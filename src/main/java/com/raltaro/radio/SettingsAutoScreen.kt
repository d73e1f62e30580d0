/*
 * A car-app settings screen that shows a placeholder list: an info row with the app version, and a
 * row that pops this screen off the screen stack. The useRussianStrings constructor flag picks the
 * labels, either hard-coded Russian text or string resources.
 */
package com.raltaro.radio

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

class SettingsAutoScreen(
    carContext: CarContext,
    private val useRussianStrings: Boolean = false
) : Screen(carContext) {
    /**
     * The host calls this to render the screen, and the list is built fresh on every call, so
     * nothing is cached between renders.
     */
    override fun onGetTemplate(): Template {
        val itemList = ItemList.Builder()
        
        // Заглушка с информацией
        itemList.addItem(
            Row.Builder()
                .setTitle(if (useRussianStrings) "Информация" else carContext.getString(R.string.information))
                .addText("PickFM v1.0.4")
                .build()
        )
        
        // Кнопка "Вернуться назад"
        itemList.addItem(
            Row.Builder()
                .setTitle(if (useRussianStrings) "Вернуться назад" else carContext.getString(R.string.go_back))
                .setOnClickListener { screenManager.pop() }
                .build()
        )
        
        // Action.BACK adds the standard header back control, which leaves the screen just as the
        // go-back row does.
        return ListTemplate.Builder()
            .setTitle(if (useRussianStrings) "⚙️ Настройки" else "⚙️ ${carContext.getString(R.string.settings)}")
            .setHeaderAction(Action.BACK)
            .setSingleList(itemList.build())
            .build()
    }
}
