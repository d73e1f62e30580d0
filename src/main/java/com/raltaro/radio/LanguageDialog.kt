/*
 * Shows a Material 3 alert dialog that lists language codes as full-width buttons and highlights
 * the one equal to selectedLanguage. Tapping a row passes its code to onSelect. Both the
 * outside-dismiss request and the Cancel button call onDismiss, so the caller holds the visibility
 * and selection state. When localized is true, the title, the "all" label and Cancel use
 * hard-coded Russian text instead of string resources.
 */
package com.raltaro.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

// Language selection dialog and its nested content lambdas.
@Composable
fun LanguageDialog(
    visible: Boolean,
    languages: List<String>,
    selectedLanguage: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
    localized: Boolean = false,
    sizes: AdaptedSizes
) {
    // The resources are read before the visibility check, so these lookups run on every
    // composition even while the dialog is hidden.
    val languageSelect = stringResource(R.string.language_select)
    val allLanguages = stringResource(R.string.all_languages)
    val cancel = stringResource(R.string.cancel)

    // When visible is false nothing is emitted and the dialog leaves the composition.
    if (!visible) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = if (localized) "Выберите язык" else languageSelect,
                fontSize = sizes.sp(18),
                color = MaterialTheme.colorScheme.onSurface
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                languages.forEach { language ->
                    val onLanguageClick = remember(onSelect, language) { { onSelect(language) } }
                    TextButton(
                        onClick = onLanguageClick,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Элемент 'all' показывается подписью вместо кода
                        val displayLanguage = if (language == "all") {
                            if (localized) "Все языки" else allLanguages
                        } else language

                        // Highlighting uses exact string equality, so the "all" row turns primary
                        // only when selectedLanguage is literally "all".
                        Text(
                            text = displayLanguage,
                            fontSize = sizes.sp(14),
                            color = if (selectedLanguage == language) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // Cancel only closes the dialog and leaves the selection unchanged.
                Text(
                    text = if (localized) "Отмена" else cancel,
                    fontSize = sizes.sp(14),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface
    )
}
