package com.galbetra.familyorganizer.Models

//SearchDataInterface is for the SearchAdapter. SearchAdapter's Data list is composed of different models. At the top, we have a SearchTextHeaderModel that
//just contains a Title like Events. Below, we have several SearchDataModel's that are different. SearchDataInterface unites these so the hash map can contain
//normal SearchDataModel's and the SearchTextHeaderModel.
interface SearchDataInterface
