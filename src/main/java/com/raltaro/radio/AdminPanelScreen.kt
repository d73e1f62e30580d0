/*
 * Shows an admin screen over the Firebase Storage file list: loading and filtering files, viewing
 * a file's text, deleting a file after confirmation, and running a full sync. Screen state lives
 * in remembered MutableState holders that the composable reads and that the button handlers and
 * the helpers fileClickAction, deleteAction, refreshFileList and runFullSync receive. Controls in
 * the list only set these holders, and three AlertDialogs composed after the Scaffold open when
 * their flags or file fields are set. On a device where isAdminDevice() is false, only an
 * access-denied card is shown and the file list is never requested.
 */
package com.raltaro.radio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Админ-панель: файлы Firebase Storage (radio_stations), просмотр, удаление и полная
 * синхронизация базы. Устройство без прав администратора видит только отказ в доступе.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminPanelScreen(onBack: () -> Unit, viewModel: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Remembered without keys, so the admin check runs once when the screen enters composition and
    // is not repeated on recomposition.
    val isAdmin = remember { StationNameFixer.isAdminDevice() }
    val firebaseStorage = remember { FirebaseStorageManager(context) }
    // Starts with no files and no folders, so the list is empty until the first
    // listFilesInFirebase result arrives.
    val fileList = remember { mutableStateOf(FirebaseStorageManager.FirebaseFileList(emptyList(), emptyList())) }
    val isLoadingFiles = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val selectedFile = remember { mutableStateOf<FirebaseStorageManager.FirebaseFileItem?>(null) }
    val showContent = remember { mutableStateOf(false) }
    val fileContent = remember { mutableStateOf("") }
    // A non-null value opens the delete confirmation dialog for that file. Clearing it to null
    // closes the dialog.
    val fileToDelete = remember { mutableStateOf<FirebaseStorageManager.FirebaseFileItem?>(null) }
    val showSyncDialog = remember { mutableStateOf(false) }
    val isSyncing = remember { mutableStateOf(false) }
    val syncProgress = remember { mutableStateOf("") }
    // Holds a value from 0 to 100 that the sync dialog divides by 100 for the progress bar.
    val syncPercent = remember { mutableStateOf(0) }
    // The status starts as LOADING and is set to LOADING again before each sync. Only ERROR
    // changes how the progress text is drawn.
    val syncStatus = remember { mutableStateOf(SyncStatus.LOADING) }

    // Файлы загружаются только для администратора
    LaunchedEffect(isAdmin) {
        // isAdmin never changes after the first composition, so this effect runs once per entry
        // into composition.
        if (isAdmin) fileList.value = firebaseStorage.listFilesInFirebase()
    }

    // The dialogs are composed after the Scaffold rather than inside it, so they are not affected
    // by the early return in the content lambda.
    Scaffold(
        topBar = {
            TopAppBar(
                title = AdminPanelScreenSingletons.adminPanelTitle,
                navigationIcon = { IconButton(onClick = onBack, content = AdminPanelScreenSingletons.backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.surface)
            )
        }
    ) { padding ->
        if (!isAdmin) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(padding).padding(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Red.copy(alpha = 0.1f)),
                content = AdminPanelScreenSingletons.accessDeniedCardContent
            )
            // This leaves only the Scaffold content lambda. The dialogs below are still composed,
            // but their flags are only set by admin controls, so for a non-admin device they stay
            // closed.
            return@Scaffold
        }
        val query = searchQuery.value
        // Only files are filtered, and folders are always listed in full. A blank query keeps
        // every file, and a query of "json" matches "Stations.JSON" because case is ignored.
        val files = fileList.value.files.filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Tapping the whole card opens the sync dialog, and nothing starts until its confirm
            // button is pressed.
            Card(
                modifier = Modifier.fillMaxWidth().clickable { showSyncDialog.value = true },
                colors = CardDefaults.cardColors(containerColor = AppColors.surfaceVariant)
            ) {
                Column(modifier = Modifier.padding(12.dp)) { AdminPanelScreenSingletons.syncRowContent() }
            }
            // The flag is set before the coroutine starts, so the button is disabled at once and a
            // second tap cannot start another refresh. refreshFileList gets the same holder
            // together with fileList.
            Button(
                onClick = {
                    isLoadingFiles.value = true
                    scope.launch { refreshFileList(firebaseStorage, context, fileList, isLoadingFiles) }
                },
                enabled = !isLoadingFiles.value,
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary),
                content = AdminPanelScreenSingletons.refreshButtonContent
            )
            OutlinedTextField(
                value = query,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = AdminPanelScreenSingletons.searchPlaceholder,
                leadingIcon = AdminPanelScreenSingletons.searchIcon,
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // The clear button exists only while the query is non-empty, and it resets
                        // the filter to show all files.
                        IconButton(onClick = { searchQuery.value = "" }, content = AdminPanelScreenSingletons.clearIcon)
                    }
                },
                singleLine = true
            )
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Folders come before files in the same LazyColumn and only show their names.
                items(fileList.value.folders) { folder ->
                    Text("📁 $folder", color = AppColors.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.padding(4.dp))
                }
                // Paths are used as item keys, so LazyColumn throws if two files in the filtered
                // list share a path.
                items(files, key = { it.path }) { file ->
                    Card(colors = CardDefaults.cardColors(containerColor = AppColors.surfaceVariant)) {
                        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(file.name, color = Color.White, fontSize = 13.sp)
                                Text("${formatBytes(file.size)} MB", color = AppColors.onSurfaceVariant, fontSize = 11.sp)
                            }
                            // fileClickAction is called during composition and returns the click
                            // handler. The view dialog opens only after selectedFile is non-null
                            // and showContent is true.
                            IconButton(
                                onClick = fileClickAction(file, scope, selectedFile, showContent, firebaseStorage, context, fileContent),
                                content = AdminPanelScreenSingletons.viewIcon
                            )
                            // This only marks the file. Deletion waits for the confirmation
                            // dialog.
                            IconButton(onClick = { fileToDelete.value = file }, content = AdminPanelScreenSingletons.deleteIcon)
                        }
                    }
                }
            }
        }
    }

    // The value is copied to a local so the null check smart-casts it for the dialog body.
    val viewedFile = selectedFile.value
    if (showContent.value && viewedFile != null) {
        // The text is capped at 400 dp in height and scrolls vertically, so a long file does not
        // push the buttons off screen. The copy button puts the whole fileContent on the
        // clipboard.
        AlertDialog(
            onDismissRequest = { showContent.value = false },
            title = { Text(viewedFile.name, color = Color.White) },
            text = {
                Text(
                    fileContent.value,
                    modifier = Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp
                )
            },
            confirmButton = { TextButton(onClick = { showContent.value = false }, content = AdminPanelScreenSingletons.closeText) },
            dismissButton = {
                TextButton(
                    onClick = { clipboard.setText(AnnotatedString(fileContent.value)) },
                    content = AdminPanelScreenSingletons.copyButtonContent
                )
            },
            containerColor = AppColors.surface
        )
    }

    // The value is copied to a local so the dialog and its confirm handler use the file that was
    // read in this composition.
    val deletingFile = fileToDelete.value
    if (deletingFile != null) {
        // On confirm, deleteAction builds a handler that is invoked at once, and then fileToDelete
        // is cleared. The dialog therefore closes right after the call, before any result from the
        // deletion is known.
        AlertDialog(
            onDismissRequest = { fileToDelete.value = null },
            title = AdminPanelScreenSingletons.deleteFileText,
            text = { Text(deletingFile.name, color = AppColors.onSurfaceVariant) },
            confirmButton = {
                Button(
                    onClick = {
                        deleteAction(firebaseStorage, deletingFile, scope, context, fileList)()
                        fileToDelete.value = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.error),
                    content = AdminPanelScreenSingletons.deleteText
                )
            },
            dismissButton = { TextButton(onClick = { fileToDelete.value = null }, content = AdminPanelScreenSingletons.cancelButtonText) },
            containerColor = AppColors.surface
        )
    }

    if (showSyncDialog.value) {
        // While isSyncing is true, the outside tap, the confirm button and the cancel button are
        // all blocked or disabled, so the dialog stays open until the sync flow changes the flags.
        AlertDialog(
            // Во время синхронизации диалог не закрывается
            onDismissRequest = { if (!isSyncing.value) showSyncDialog.value = false },
            title = AdminPanelScreenSingletons.syncRowContent,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Card(
                        colors = CardDefaults.cardColors(containerColor = AppColors.surfaceVariant),
                        content = AdminPanelScreenSingletons.sourceInfoContent
                    )
                    // The bar and message appear only after a progress text exists. syncPercent of
                    // 45 draws as 0.45, and an ERROR status draws the text in the error color.
                    if (syncProgress.value.isNotEmpty()) {
                        LinearProgressIndicator(progress = { syncPercent.value / 100f }, modifier = Modifier.fillMaxWidth())
                        Text(
                            syncProgress.value,
                            color = if (syncStatus.value == SyncStatus.ERROR) AppColors.error else Color.White,
                            fontSize = 12.sp
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        isSyncing.value = true
                        syncStatus.value = SyncStatus.LOADING
                        syncPercent.value = 0
                        scope.launch {
                            // runFullSync receives every sync holder plus fileList and
                            // showSyncDialog. syncProgress is not cleared before the call, so the
                            // text from an earlier run stays until the sync writes a new one.
                            runFullSync(firebaseStorage, viewModel, context, syncProgress, syncPercent, syncStatus, fileList, showSyncDialog, isSyncing)
                        }
                    },
                    enabled = !isSyncing.value,
                    content = if (isSyncing.value) AdminPanelScreenSingletons.syncingText else AdminPanelScreenSingletons.startText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showSyncDialog.value = false },
                    enabled = !isSyncing.value,
                    content = AdminPanelScreenSingletons.cancelText
                )
            },
            containerColor = AppColors.surface
        )
    }
}
