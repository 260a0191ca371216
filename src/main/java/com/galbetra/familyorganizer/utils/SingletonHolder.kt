package com.galbetra.familyorganizer.utils

/**
 * Singleton Holder class
 * @param creator Function A: T
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
        /**
         * Set to null after the first build, so the lambda and anything it captures can be
         * released.
         */
        private var creator: ((A) -> T)? = creator

        @Volatile
        private var instance: T? = null

        /**
         * [getInstance] returns singleton instance of T class.
         * @param arg A
         */
        fun getInstance(arg: A): T {
            // Fast path: the volatile read skips locking once the instance exists.
            val existingInstance = instance
            if (existingInstance != null) {
                return existingInstance
            }
            // A second check under the lock stops two threads that both saw null from building two
            // instances. The arg of later calls is ignored.
            return synchronized(this) {
                val checkInstance = instance
                if (checkInstance != null) {
                    checkInstance
                } else {
                    val newInstance = creator!!(arg)
                    instance = newInstance
                    creator = null
                    newInstance
                }
            }
        }
    }
