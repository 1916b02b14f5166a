/*
 * Immutable snapshot of one task for display: assignee and completer labels, completion counts,
 * attachments, permission flags and dates, with eid, type, permissions and body filling the
 * HasBody contract.
 */
package com.vallelix.ui.models

import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.ui.fragments.tasks.TaskType
import java.util.Date

/**
 * Equality, hashCode and copy come from the data class; dateCreated is already a String while
 * dueDate stays a Date.
 */
data class TaskDetailUiModel(
  override val eid: String,
  val title: String,
  val isCompleted: Boolean,
  val authorName: String?,
  val dateCreated: String?,
  val assignedToUserEid: String?,
  val assignedToGroupEid: String?,
  val assignedToLabel: String?,
  val assignedToAvatarUrl: String?,
  val completedByEid: String?,
  val completedByLabel: String?,
  val completedByAvatarUrl: String?,
  val completedByMultipleLabel: String?,
  val isAllowedToChangeStatus: Boolean,
  val attachments: List<TaskFileAttachmentUiModel>,
  val isShowSplitTask: Boolean,
  val completedByCount: Int,
  val notCompletedByCount: Int,
  val dueDate: Date?,
  val canEditTask: Boolean,
  val canDeleteTask: Boolean,
  val canDuplicateTask: Boolean,
  val description: CharSequence?,
  val taskType: TaskType,
  override val type: MessageModel.Type,
  override val permissions: String,
  override val body: Body,
) : HasBody
