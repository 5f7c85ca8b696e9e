package com.example

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.FieldCheckViewModel

import kotlin.jvm.functions.Function3

/**
 * Content of an animated add-recipient form: an email field, an optional error line and a submit
 * button. It reads newEmail and recError, and writes isAdding.
 */
internal class AdminSubTabRecipientEmailsContent(
    private val viewModel: FieldCheckViewModel,
    private val newEmail: State<String>,
    private val recError: State<String?>,
    private val isAdding: MutableState<Boolean>
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
    override fun invoke(
        AnimatedVisibility: AnimatedVisibilityScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C4639@240890L1476:MainActivity.kt#to5c3")
        // Trace events are emitted only while a system trace is being recorded. This start check
        // must stay paired with the end check after the column.
        if (isTraceInProgress()) {
            traceEventStart(
                -31120091,
                changed,
                -1,
                "com.example.AdminSubTabRecipientEmails.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:4639)"
            )
        }
        val modifier2 =
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
        Column(
            modifier2, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            sourceInformationMarkerStart(
                composer,
                1436572511,
                "C4646@241193L79,4644@241084L486,4658@241854L41,4661@241967L140,4660@241921L423:MainActivity.kt#to5c3"
            )
            // Text change callback, recreated only when the view model instance changes
            composer.startReplaceableGroup(-646393305)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            val invalidOnValueChange = composer.changedInstance(viewModel)
            var onValueChange: Any? = composer.rememberedValue()
            if (invalidOnValueChange || onValueChange == Composer.Companion.Empty) {
                onValueChange = fun(it: String) {
                    viewModel.newRecipientEmail.value = it
                    // Any edit clears the previous form error, so a stale message goes away as
                    // soon as the user types.
                    viewModel.recFormError.value = null
                }
                composer.updateRememberedValue(onValueChange)
            }
            composer.endReplaceableGroup()
            OutlinedTextField(
                value = newEmail.value,
                onValueChange = onValueChange as (String) -> Unit,
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda_137$app_debug`(),
                singleLine = true,
                shape = RoundedCornerShape(8.dp)
            )
            val error = recError.value
            // This group keeps the remembered slots after it aligned whether or not the error line
            // is shown.
            composer.startReplaceableGroup(-646379946)
            sourceInformation(composer, "*4654@241640L40,4655@241740L11,4655@241781L10,4655@241709L93")
            // A null error hides both the message and its 4 dp spacer.
            if (error != null) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            composer.endReplaceableGroup()
            Spacer(modifier = Modifier.height(16.dp))
            composer.startReplaceableGroup(-646368476)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // As with the text callback, only a new view model instance rebuilds this. isAdding
            // stays the state object captured when the callback was first remembered.
            val invalidOnClick = composer.changedInstance(viewModel)
            var onClick: Any? = composer.rememberedValue()
            if (invalidOnClick || onClick == Composer.Companion.Empty) {
                onClick = fun() {
                    viewModel.createRecipient()
                    // The form closes right after createRecipient returns. If that call throws,
                    // isAdding stays true.
                    isAdding.value = false
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceableGroup()
            Button(
                onClick = onClick as () -> Unit,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                content = `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda_138$app_debug`()
            )
            sourceInformationMarkerEnd(composer)
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
