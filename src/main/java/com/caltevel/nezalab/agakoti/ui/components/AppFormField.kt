package com.caltevel.nezalab.agakoti.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * Single-line input with a label, a placeholder and optional leading and trailing icons. A
 * password field hides its text while [obscured] is true; the keyboard's Done action calls
 * [onDone].
 */
@Composable
fun AppFormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    modifier: Modifier = Modifier,
    @DrawableRes iconRes: Int? = null,
    @DrawableRes trailingIconRes: Int? = null,
    onTrailingIconClick: () -> Unit = {},
    enabled: Boolean = true,
    isPassword: Boolean = false,
    obscured: Boolean = false,
    imeAction: ImeAction = ImeAction.Next,
    keyboardType: KeyboardType = KeyboardType.Text,
    onDone: () -> Unit = {},
) {
    val colors = LocalAgakotiColors.current
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        label = { Text(label) },
        placeholder = { Text(placeholder, color = colors.text.copy(alpha = 0.4f)) },
        leadingIcon = iconRes?.let { res ->
            { Icon(painterResource(res), contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.text.copy(alpha = 0.7f)) }
        },
        trailingIcon = trailingIconRes?.let { res ->
            {
                IconButton(onClick = onTrailingIconClick) {
                    Icon(painterResource(res), contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.text.copy(alpha = 0.7f))
                }
            }
        },
        // Only a password field that is currently obscured masks its text.
        visualTransformation = if (isPassword && obscured) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isPassword) KeyboardType.Password else keyboardType,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        shape = RoundedCornerShape(AgakotiDimens.inputRadius),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = colors.primary,
            unfocusedBorderColor = colors.indicator.copy(alpha = 0.3f),
            focusedLabelColor = colors.primary,
            unfocusedLabelColor = colors.text.copy(alpha = 0.7f),
            focusedTextColor = colors.text,
            unfocusedTextColor = colors.text,
            cursorColor = colors.primary,
        ),
    )
}
